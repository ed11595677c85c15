/*
 * Collects non-null objects in insertion order and hands them out as an array, together with a
 * description. The description serves as the message hint and the array as the request params.
 */
package com.lanraria.fenbevio.net.jsonrpc;

import java.util.ArrayList;
import java.util.List;

import validation.ArgumentChecks;

public class ArrayDataCollector implements IDataCollector {
	private List<Object> data = new ArrayList<Object>();
	private String description;

	public ArrayDataCollector(String description, Object... items) {
		// Each item goes through AddDataElement, so a null item throws before the description is
		// stored.
		for (Object item : items) {
			AddDataElement(item);
		}

		this.description = description;
	}

	public void AddDataElement(Object item) {
		ArgumentChecks.requireNotNull(item, "item");

		data.add(item);
	}

	@Override
	public String GetDescription() {
		return description;
	}

	@Override
	public Object[] GetData() {
		// ArrayList.toArray returns a new array on every call, so callers cannot change the stored
		// list through it.
		return data.toArray();
	}
}
