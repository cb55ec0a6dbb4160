/*
 * Feeds a list view from a caller-supplied list of Bluetooth devices, one row per device showing
 * its name and address. The list is held by reference, so a caller that changes it must notify the
 * adapter itself. Rows are recycled through a view holder stored as the row's tag.
 */
package com.britevio.eccalc.ichat.adapter;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.britevio.eccalc.ichat.R;

import java.util.List;

public class BluetoothDeviceAdapter extends BaseAdapter{
	private List<BluetoothDevice> devices;
	private Context context;
	public BluetoothDeviceAdapter(Context context,
			List<BluetoothDevice> devices) {
		super();
		this.context = context;
		this.devices = devices;
	}
	@Override
	public int getCount() {
		return devices.size();
	}
	@Override
	public Object getItem(int position) {
		return devices.get(position);
	}
	@Override
	public long getItemId(int position) {
		return position;
	}
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View v = null;
		ViewHolder holder = null;
		if (null == convertView) {
			holder = new ViewHolder();
			// Inflating with a null parent means the layout params of the XML root are not applied
			// against the list.
			v = LayoutInflater.from(context).inflate(R.layout.item_bluetooth, null);
			holder.titleView = (TextView) v.findViewById(R.id.title);
			holder.addressView = (TextView) v.findViewById(R.id.address);
			v.setTag(holder);
		} else {
			v = convertView;
			holder = (ViewHolder) v.getTag();
		}
		BluetoothDevice device = devices.get(position);
		holder.titleView.setText(device.getName());
		holder.addressView.setText(device.getAddress());
		return v;
	}
	
	/**
	 * Caches the two text views so recycled rows skip the findViewById lookups.
	 */
	class ViewHolder {
		TextView titleView, addressView; 
	}
}
