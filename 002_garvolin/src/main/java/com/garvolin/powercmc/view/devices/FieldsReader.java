/*
 * Collects Modbus fields, looked up by name in one table, into a list and reads them as one batch
 * through the Modbus functions object. A refresh event fires only when that read succeeds with no
 * error message, so observers of getEventRefresh see only good reads.
 */
package com.garvolin.powercmc.view.devices;

import com.garvolin.lib.log.Logger;
import com.garvolin.lib.modbus.MbFunctions;
import com.garvolin.lib.modbus.table.MbField;
import com.garvolin.lib.modbus.table.MbTable;
import com.garvolin.lib.observe.EventObservable;

import java.util.ArrayList;
import java.util.List;

public class FieldsReader
{
	final static Logger LOG = Logger.getLogger(FieldsReader.class);
	
	private final EventObservable mEventRefresh = new EventObservable();
	private final List<MbField> mMbFields = new ArrayList<>();
	private final MbTable mMbTable;
	private final MbFunctions mMbFunctions;
	
	public FieldsReader(MbTable mbTable, MbFunctions mbFunctions)
	{
		mMbTable = mbTable;
		mMbFunctions = mbFunctions;
	}
	
	public MbField addField(String fieldName)
	{
		MbField field =  mMbTable.getFieldFromName(fieldName);
		if (field == null)
		{
			LOG.info("Cannot find field: " + fieldName);
			return null;
		}
		
		// A field already in the list is not added again, so a name registered twice is still read
		// once per refresh.
		if (!mMbFields.contains(field))
		{
			mMbFields.add(field);
		}
		
		return field;
	}
	
	public EventObservable getEventRefresh()
	{
		return mEventRefresh;
	}
	
	
	public void refresh()
	{
		mMbFunctions.readFields(mMbFields, (result, errorMsg) -> 
		{
			// A failed read, or a success that carries an error message, is dropped without
			// notifying anyone.
			if (result == true && errorMsg == null)
			{
				mEventRefresh.notifyObservers();
			}
		});
	}
}
