package com.jallevex.kgs_jpn.bmsmonitor;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import java.util.Set;

/**
 * Lists the paired devices and, after a scan, the devices found nearby. A picked device is
 * returned with RESULT_OK and its MAC address in EXTRA_DEVICE_ADDRESS.
 */
public class BMSMON_DeviceListActivity extends AppCompatActivity {
    // Return Intent extra
    public static final String EXTRA_DEVICE_ADDRESS = "device_address";

    private BluetoothAdapter m_btAdapter;
    private ArrayAdapter<String> m_pairedDevicesArrayAdapter;
    private ArrayAdapter<String> m_newDevicesArrayAdapter;
    private Button m_scanButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_device_list);
        setTitle(R.string.device_list_select_device);

        // Set result CANCELED in case the user backs out
        setResult(Activity.RESULT_CANCELED);

        m_scanButton = (Button)findViewById(R.id.device_list_button_scan);
        m_scanButton.setOnClickListener(
            new View.OnClickListener() {
                public void onClick(View v) {
                    doDiscovery();
                    // The scan button stays hidden until discovery finishes and shows it again.
                    v.setVisibility(View.GONE);
                }
            }
        );

        // Rows are "name\naddress"
        m_pairedDevicesArrayAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1);
        m_newDevicesArrayAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1);

        ListView pairedListView = (ListView)findViewById(R.id.device_list_paired);
        pairedListView.setAdapter(m_pairedDevicesArrayAdapter);
        pairedListView.setOnItemClickListener(m_deviceClickListener);

        ListView newDevicesListView = (ListView)findViewById(R.id.device_list_new);
        newDevicesListView.setAdapter(m_newDevicesArrayAdapter);
        newDevicesListView.setOnItemClickListener(m_deviceClickListener);

        // Register for broadcasts when a device is discovered and when discovery has finished
        IntentFilter filter = new IntentFilter(BluetoothDevice.ACTION_FOUND);
        filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
        // The receiver is registered here and unregistered in onDestroy, so it lives as long as
        // the activity.
        registerReceiver(m_receiver, filter);

        BluetoothManager mgr = (BluetoothManager)getSystemService(Context.BLUETOOTH_SERVICE);
        if (mgr != null)
            m_btAdapter = mgr.getAdapter();

        Set<BluetoothDevice> pairedDevices = null;
        if (m_btAdapter != null)
            pairedDevices = m_btAdapter.getBondedDevices();
        if (pairedDevices != null && pairedDevices.size() > 0) {
            for (BluetoothDevice device : pairedDevices) {
                m_pairedDevicesArrayAdapter.add(device.getName() + "\n" + device.getAddress());
            }
        }
        else {
            m_pairedDevicesArrayAdapter.add(getText(R.string.device_list_none_paired).toString());
        }
    }

    @Override
    protected void onDestroy() {
        if (m_btAdapter != null)
            m_btAdapter.cancelDiscovery();
        unregisterReceiver(m_receiver);
        super.onDestroy();
    }

    private void doDiscovery() {
        setTitle(R.string.device_list_scanning);
        // The "new devices" heading appears even when there is no adapter.
        findViewById(R.id.device_list_title_new).setVisibility(View.VISIBLE);
        if (m_btAdapter == null)
            return;

        // A running discovery is restarted with an empty list
        m_newDevicesArrayAdapter.clear();
        if (m_btAdapter.isDiscovering())
            m_btAdapter.cancelDiscovery();
        // Found devices arrive as ACTION_FOUND broadcasts handled by m_receiver.
        m_btAdapter.startDiscovery();
    }

    private final AdapterView.OnItemClickListener m_deviceClickListener =
        new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> av, View v, int position, long id) {
                // Discovery is costly and we are about to connect
                if (m_btAdapter != null)
                    m_btAdapter.cancelDiscovery();

                // The MAC address is the last 17 characters of the row; the "none" rows have none
                String info = ((TextView)v).getText().toString();
                // A real row ends with a 17-character address such as "00:11:22:33:44:55". The
                // placeholder rows fail this check and are ignored.
                if (info.length() < 17 || !BluetoothAdapter.checkBluetoothAddress(
                        info.substring(info.length() - 17)))
                    return;
                String address = info.substring(info.length() - 17);

                Intent intent = new Intent();
                intent.putExtra(EXTRA_DEVICE_ADDRESS, address);
                setResult(Activity.RESULT_OK, intent);
                finish();
            }
        };

    /**
     * Adds each found device that is not paired, and restores the title when discovery ends.
     */
    private final BroadcastReceiver m_receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (BluetoothDevice.ACTION_FOUND.equals(action)) {
                BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                // Paired devices are already in the first list, so they are skipped here.
                if (device != null && device.getBondState() != BluetoothDevice.BOND_BONDED) {
                    String row = device.getName() + "\n" + device.getAddress();
                    // A device can be reported more than once during a scan, but its row is added
                    // only once.
                    if (m_newDevicesArrayAdapter.getPosition(row) < 0)
                        m_newDevicesArrayAdapter.add(row);
                }
            }
            else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action)) {
                setTitle(R.string.device_list_select_device);
                // An empty scan shows a placeholder row, which a click ignores.
                if (m_newDevicesArrayAdapter.getCount() == 0)
                    m_newDevicesArrayAdapter.add(getText(R.string.device_list_none_found).toString());
                m_scanButton.setVisibility(View.VISIBLE);
            }
        }
    };
}
