/*
 * Repeatedly searches for printers over TCP and Bluetooth on its own thread, and keeps a list
 * adapter and a status line in step with what each pass finds. run does the searching and never
 * touches views. Instead it posts numbered messages to handler, which applies adds, removes and
 * status text on the thread that built this object. Rows are keyed by the strings from describe,
 * which let each pass find rows that have vanished since the pass before. cancel stops the loop
 * after the pass in progress.
 */
package com.StarMicronics.StarSettings;

import printer.bluetooth.PortInfo;
import printer.bluetooth.PrinterException;
import printer.bluetooth.PrinterPort;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.util.Log;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.ConcurrentModificationException;
import java.util.Iterator;
import java.util.List;

class PrinterScanner extends Thread {

    private final TextView statusText;
    private final List deviceNames;
    private List<PortInfo> scanResults;
    private  ArrayAdapter adapter;
    /**
     * Written by cancel from another thread and read by the loop, so volatile makes the stop
     * visible at the next check.
     */
    private volatile boolean running;

    public PrinterScanner(ArrayAdapter adapter, TextView statusText,
                          ListView listView, List deviceNames, Context context)
    {
        this.adapter = adapter;
        this.statusText = statusText;
        this.deviceNames = deviceNames;

        this.running = true;
    }

    /**
     * The no-argument Handler binds to the Looper of the constructing thread, so this object must
     * be built on a thread that has one, such as the main thread. Codes: 1 adds obj's text unless
     * deviceNames already holds it, 2 removes it, 3 shows the not-found status, and 4 shows the
     * normal status.
     */
    private final Handler handler = new Handler()
    {
        public synchronized void handleMessage(Message message) {
            try {
                switch (message.what) {
                    case 1:
                        boolean newDevice = true;
                        for (String knownDeviceName : (List<String>) deviceNames) {
                            if (knownDeviceName.equals(message.obj.toString())) {
                                newDevice = false;
                                break;
                            }
                        }

                        if (newDevice) {
                            adapter.add(message.obj.toString());
                        }

                        statusText.setText(R.string.browser_description);
                        break;
                    case 2:
                        adapter.remove(message.obj.toString());
                        break;
                    case 3:
                        statusText.setText(R.string.lan_notfind);
                        break;
                    case 4:
                        statusText.setText(R.string.browser_description);
                        break;
                    default:
                        break;
                }
            } catch (Exception exception) {
            }
        }
    };

    /**
     * foundDevices collects the ports found in this pass, and knownEntries holds the row texts
     * posted in the last pass. Only run touches either list.
     */
    private final ArrayList foundDevices = new ArrayList();
    private final ArrayList knownEntries = new ArrayList();

    /**
     * The result is both the row text and the key for message 2, so it must stay the same for a
     * given port from one pass to the next. The model is appended only inside the MAC branch, so a
     * port with an empty MAC yields just its name even when a model is known.
     */
    private String describe(PortInfo port)
    {
        String description = port.getPortName();

        if (!port.getMacAddress().equals(""))
        {
            description += "\n - " + port.getMacAddress();
            if (!port.getModelName().equals("")) {
                description += "\n - " + port.getModelName();
            }
        }

        return description;
    }

    public void cancel()
    {
        // running is tested only at the top of the loop, so the current pass still finishes.
        this.adapter.clear();
        this.running = false;
    }

    public void run()
    {
        while(running)
        {
            /* LAN */
            try
            {
                /* search all of LAN Printer */
                scanResults = PrinterPort.searchPrinter("TCP:");
                // Each LAN port is added and then removed again if its model name starts with
                // either excluded prefix.
                for (PortInfo port : scanResults)
                {
                    foundDevices.add(port);

                    /* remove LAN printers except */
                    if(port.getModelName().startsWith("ACP"))
                        foundDevices.remove(port); /* ACP port is not support */
                    /* TSP1 is except */
                    if(port.getModelName().startsWith("TSP1"))
                        foundDevices.remove(port); /* TSP1 port is not support */
                }
            }
            catch (PrinterException e) {
                String error = e.getMessage();
                Log.e("StarSettingUtility", error);
            }
            catch (IllegalStateException ex) {
            }
            catch (ConcurrentModificationException e) {
            }
            catch (NullPointerException e) {
            }

            /* Bluetooth */
            try
            {
                /* search all of Bluetooth Printer */
                List<PortInfo> scanResults = PrinterPort.searchPrinter("BT:");
                // Only Bluetooth ports whose upper-cased MAC begins with one of the six listed
                // prefixes are kept; upper-casing lets lower-case addresses match.
                for (PortInfo port : scanResults) {

                    /* remove Bluetooth printers except */
                    if(port.getMacAddress().toUpperCase().startsWith("00:12:F3")  ||
                            port.getMacAddress().toUpperCase().startsWith("8C:DE:52")  ||
                            port.getMacAddress().toUpperCase().startsWith("34:81:F4")  ||
                            port.getMacAddress().toUpperCase().startsWith("00:11:62")  ||
                            port.getMacAddress().toUpperCase().startsWith("00:15:0E")  ||
                            port.getMacAddress().toUpperCase().startsWith("1C:B8:57")  )
                    foundDevices.add(port);
                }
            }
            catch (Exception ex) {
                ex.printStackTrace();
            }

            if (foundDevices.size() == 0) {
                this.handler.obtainMessage(3).sendToTarget();
            } else {
                this.handler.obtainMessage(4).sendToTarget();
            }

            Iterator i1;
            // Each text posted last pass that matches no current port's describe text is removed
            // with message 2, so a changed MAC or model shows as a removal plus an add.
            for (i1 = knownEntries.iterator(); i1.hasNext();)
            {
                String knownEntry = (String)i1.next();

                boolean found = false;
                for (Iterator i2 = foundDevices.iterator(); i2.hasNext();)
                {
                    PortInfo foundDevice = (PortInfo)i2.next();

                    if (knownEntry.equals(describe(foundDevice)))
                    {
                        found = true;
                        break;
                    }
                }

                if (!found) {
                    this.handler.obtainMessage(2, knownEntry).sendToTarget();
                }
            }

            // knownEntries is rebuilt from this pass for the next comparison. With nothing found,
            // the loop waits 3 s here and 3 s more below, 6 s per pass. Otherwise every current
            // entry is posted again, and the handler skips those already in deviceNames.
            knownEntries.clear();
            if(foundDevices.isEmpty())
            {
                SystemClock.sleep(3000L);
            } else {
                for (i1 = foundDevices.iterator(); i1.hasNext();)
                {
                    PortInfo foundDevice = (PortInfo)i1.next();

                    String deviceEntry = describe(foundDevice);
                    knownEntries.add(deviceEntry);

                    handler.obtainMessage(1, deviceEntry).sendToTarget();
                }
            }
            try
            {
                Thread.sleep(3000L);
                foundDevices.clear();
            } catch (InterruptedException e) {

                e.printStackTrace();
            }
        }
    }
}
