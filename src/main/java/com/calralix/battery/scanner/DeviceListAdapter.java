/*
 * Backs a Bluetooth device list made of two groups: bonded devices passed in once through
 * addBondedDevices, and scanned devices merged in repeatedly through update. Both paths keep only
 * devices whose names fit the current OEM, read from DataManager, and fall back to the GNET names
 * when DataManager is null. List positions map to a group title, a device row or an empty
 * placeholder, so getCount, getItemViewType and getItem must all follow the same layout. Bonded
 * rows show a delete button that drops the system bond and removes the row.
 */
package com.calralix.battery.scanner;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.calralix.battery.DataManager;
import com.calralix.battery.global.GLog;
import com.calralix.battery.global.Globals;
import com.calralix.gnetbattery.R;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import no.nordicsemi.android.support.v18.scanner.ScanResult;

public class DeviceListAdapter extends BaseAdapter {
	private static final int TYPE_TITLE = 0;
	private static final int TYPE_ITEM  = 1;
	private static final int TYPE_EMPTY = 2;

	private final Context mContext;
	/**
	 * Bonded group; clearDevices leaves it untouched, so only the scanned group resets between
	 * scans.
	 */
	private final ArrayList<ExtendedBluetoothDevice> mListBondedValues = new ArrayList<>();
	private final ArrayList<ExtendedBluetoothDevice> mListValues = new ArrayList<>();

	private String CLASS_NAME = DeviceListAdapter.class.getSimpleName();

	public DeviceListAdapter(final Context context) {
		mContext = context;
	}

	/**
	 * A labelRes of 0 means the label is stored directly as nonLocalizedLabel; otherwise the label
	 * is resolved from the string resource.
	 */
	public static String getApplicationName(Context context) {
		ApplicationInfo applicationInfo = context.getApplicationInfo();
		int stringId = applicationInfo.labelRes;
		return stringId == 0 ? applicationInfo.nonLocalizedLabel.toString() : context.getString(stringId);
	}

	/**
	 * Appends without clearing, so calling this twice lists each matching bonded device twice.
	 */
	public void addBondedDevices(final Set<BluetoothDevice> devices) {
        final List<ExtendedBluetoothDevice> list = mListBondedValues;
        DataManager dataManager = DataManager.getInstance();

		for (final BluetoothDevice device : devices) {
			// A null name is skipped before any contains call, which would otherwise throw.
			if (device.getName() == null)
				continue;
			if(dataManager != null && dataManager.getOemID() == Globals.OEM_IROAD) {
				// The plain "IPP" test already covers IPP68 and IPP136, so any name containing IPP
				// is kept here, a wider filter than the one update applies to scan results.
				if (device.getName().contains("IPP68") || device.getName().contains("IPP136") || device.getName().contains("IPP"))
					list.add(new ExtendedBluetoothDevice(device));
			} else {
				if (device.getName().contains("GB1000") || device.getName().contains("GB2000") || device.getName().contains("GPACK"))
					list.add(new ExtendedBluetoothDevice(device));
			}
		}
		notifyDataSetChanged();
	}

	/**
	 * Scan results pass only with IPP68/IPP136 names for IROAD, or GB1000/GB2000 for others; a
	 * known device is updated in place, so repeated scans do not add duplicates.
	 */
	public void update( final List<ScanResult> results) {
		DataManager dataManager = DataManager.getInstance();

		for (final ScanResult result : results) {
			if(result.getDevice().getName() != null) {
                if (dataManager != null && dataManager.getOemID() == Globals.OEM_IROAD) {
                    if (!result.getDevice().getName().contains("IPP68") && !result.getDevice().getName().contains("IPP136"))
                        continue;
                } else {
                    if (!result.getDevice().getName().contains("GB1000") && !result.getDevice().getName().contains("GB2000"))
                        continue;
                }
                // Bonded devices are searched first, so a bonded device seen in a scan gets its
                // live name and RSSI on its bonded row instead of a second row.
                final ExtendedBluetoothDevice device = findDevice(result);

                if (device == null) {
                    mListValues.add(new ExtendedBluetoothDevice(result));
                } else {
                    // A missing scan record sets the name to null, which getView shows as the
                    // not_available string.
                    device.name = result.getScanRecord() != null ? result.getScanRecord().getDeviceName() : null;
                    device.rssi = result.getRssi();
                }
            }
		}
		notifyDataSetChanged();
	}

	private ExtendedBluetoothDevice findDevice(final ScanResult result) {
		for (final ExtendedBluetoothDevice device : mListBondedValues) {
			if (device.matches(result))
				return device;
		}

		for (final ExtendedBluetoothDevice device : mListValues) {
			if (device.matches(result))
				return device;
		}
		return null;
	}

	public void clearDevices() {
		mListValues.clear();
		notifyDataSetChanged();
	}

	@Override
	public boolean areAllItemsEnabled() {
		return false;
	}

	@Override
	public boolean isEnabled(final int position) {
		// Only device rows are clickable; titles and the empty placeholder are not.
		return getItemViewType(position) == TYPE_ITEM;
	}

	@Override
	public int getViewTypeCount() {
		// TYPE_TITLE, TYPE_ITEM and TYPE_EMPTY
		return 3;
	}

	/**
	 * Example with 2 bonded and 0 scanned: count is 5, position 0 is the bonded title, 1 and 2 are
	 * devices, 3 is the not-bonded title and 4 is the empty placeholder.
	 */
	@Override
	public int getItemViewType(final int position) {
		// The bonded title is only visible when the bonded group is not empty.
		if (position == 0 || (!mListBondedValues.isEmpty() && position == mListBondedValues.size() + 1))
			return TYPE_TITLE;

		// The TYPE_EMPTY is only visible for the not-bonded group, when it is empty.
		if (position == getCount() - 1 && mListValues.isEmpty())
			return TYPE_EMPTY;

		// Otherwise, it is an item.
		return TYPE_ITEM;
	}

	@Override
	public int getCount() {
		// Each group counts its title; the not-bonded group counts the empty text when it has no items
		final int bondedSize = mListBondedValues.size() + 1;
		// Example with no bonded devices and 3 scanned: bondedSize is 1, so the count is 4, a
		// title plus three rows.
		final int notbondedSize = mListValues.isEmpty() ? 2 : mListValues.size() + 1;
		// The bonded group is left out when it has no items
		return (bondedSize == 1) ? notbondedSize : bondedSize + notbondedSize;
	}

	@Override
	public Object getItem(final int position) {
		final int bondedSize = mListBondedValues.size() + 1;
		if (mListBondedValues.isEmpty())
			return position == 0 ? R.string.scanner_subtitle_not_bonded : mListValues.get(position - 1);
		// Title positions return an Integer string resource id, not a device; with 2 bonded
		// devices bondedSize is 3, so position 4 maps to mListValues index 0.
		return position == 0 ? R.string.scanner_subtitle_bonded : position < bondedSize ? mListBondedValues.get(position - 1) :
				position == bondedSize ? R.string.scanner_subtitle_not_bonded : mListValues.get(position - bondedSize - 1);
	}

	@Override
	public long getItemId(final int position) {
		return position;
	}

	@Override
	public View getView(final int position, final View convertView, final ViewGroup parent) {
		View view = convertView;
		ViewHolder holder;
		final LayoutInflater inflater = LayoutInflater.from(mContext);
		final int type = getItemViewType(position);

		switch (type) {
			case TYPE_ITEM:
				// A ViewHolder is created only when a new row is inflated; recycled rows reuse the
				// holder stored in their tag.
				if (view == null) {
					view = inflater.inflate(R.layout.device_list_row, parent, false);
					holder = new ViewHolder();
					holder.name = (TextView) view.findViewById(R.id.name);
					holder.address = (TextView) view.findViewById(R.id.address);
					holder.rssi = (ImageView) view.findViewById(R.id.rssi);
					holder.delete = (ImageView) view.findViewById(R.id.delete);
					holder.delete.setVisibility(View.GONE);
					view.setTag(holder);
				}

				final ExtendedBluetoothDevice device = (ExtendedBluetoothDevice) getItem(position);
				holder = (ViewHolder) view.getTag();

				final String name = device.name;
				holder.name.setText(name != null ? name : mContext.getString(R.string.not_available));
				holder.address.setText(device.device.getAddress());
				// -1000 means no RSSI is known for a bonded device
				if (device.isBonded && device.rssi == -1000) {
					holder.rssi.setVisibility(View.INVISIBLE);
				} else {
					// Maps RSSI from -127..-12 dBm onto 0..100 for the level drawable; -70 gives
					// 100 * 57 / 115, truncated to 49.
					int rssiPrecent = (int) (100.f * (127.f + device.rssi) / 115.f);
                    holder.rssi.setImageLevel(rssiPrecent);
					holder.rssi.setVisibility(View.VISIBLE);
				}

				if (device.isBonded) {
					final RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) holder.rssi.getLayoutParams();
					holder.delete.setVisibility(View.VISIBLE);

					holder.delete.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							try {
								// removeBond is hidden API, so it is called through reflection
								Method m = device.device.getClass()
										.getMethod("removeBond", (Class[]) null);
								// removeBond returns a Boolean that reports whether the bond
								// removal was started; it is unboxed for the log and the check
								// below.
								Object result = m.invoke(device.device, (Object[]) null);

								GLog.d("BOND", String.format("Remove bond %s %s",
										device.device.getName(), (boolean) result ? "true" : "false\u00ae"));

								if((boolean)result) {
									for (ExtendedBluetoothDevice ddd : mListBondedValues) {
										GLog.d(CLASS_NAME, "" + ddd.device.getName());
									}
									// Bonded rows occupy positions 1 to n, so position - 1 is the
									// index in mListBondedValues, using the position captured when
									// the row was bound.
									mListBondedValues.remove(position - 1);
									notifyDataSetChanged();
								}
							} catch (Exception e) {
								e.printStackTrace();
								GLog.e("BOND", "Failed");
							}
						}
					});
				} else {
					holder.delete.setVisibility(View.GONE);
				}
				break;
			case TYPE_TITLE:
				if (view == null) {
					view = inflater.inflate(R.layout.device_list_title, parent, false);
				}
				final TextView title = (TextView) view;
				// getItem returns the title's string resource id here, which setText resolves.
				title.setText((int) getItem(position));
				break;
			case TYPE_EMPTY:
				if (view == null) {
					view = inflater.inflate(R.layout.device_list_empty, parent, false);
				}
				break;
		}
		return view;
	}

	/**
	 * Caches a row's child views so findViewById runs once per inflated row rather than on every
	 * bind.
	 */
	private class ViewHolder {
		private TextView name;
		private TextView address;
		private ImageView rssi;	
		private ImageView delete;
	}
}
