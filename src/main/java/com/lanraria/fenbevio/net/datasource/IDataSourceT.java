/*
 * Extends the base data source with a data pull and a callback for the processed result.
 */
package com.lanraria.fenbevio.net.datasource;

public interface IDataSourceT<T, TResult> extends IDataSource {
	void DataProcessed(TResult obj);

	T TryGetData();
}
