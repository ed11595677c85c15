/*
 * Declares a single operation that accepts a typed data source for registration.
 */
package com.lanraria.fenbevio.net.datasource;

public interface IDataSourceRegistry<TData, TResult> {
	void Register(IDataSourceT<TData, TResult> dataSource);
}
