/*
 * Adapts the generic data source processor to JSON-RPC through the hooks that DataSourceProcessor
 * declares. For each source it supplies the address and target, and it builds a Request with a
 * fresh id. The source's target becomes the method name and the collector's data becomes the
 * params. The collector's description serves as the message hint. Replies are expected as
 * ResponseT parameterized by the source's result type: an error reply becomes a
 * JsonRpcTargetException, and otherwise the reply's result is cast to the result type.
 */
package com.lanraria.fenbevio.net.jsonrpc;

import com.google.gson.reflect.TypeToken;
import com.lanraria.fenbevio.datasource.ISendingPolicy;
import com.lanraria.fenbevio.diagnostic.ILogger;
import com.lanraria.fenbevio.diagnostic.ILoggerFactory;
import com.lanraria.fenbevio.net.datasource.DataSourceProcessor;
import com.lanraria.fenbevio.net.datasource.IDataSourceMessageBus;
import com.lanraria.fenbevio.net.datasource.IDataSourceT;
import com.lanraria.fenbevio.serialization.ITextSerializer;

import java.lang.reflect.Type;
import java.util.concurrent.ExecutorService;

import validation.ArgumentChecks;

public class JsonRpcDataSourceProcessor<TData extends IDataCollector, TResult extends ResponseResult>
			extends DataSourceProcessor<TData, TResult> {
	/**
	 * Facility name given to the base class when a logger factory is supplied instead of a logger.
	 */
	private static final String LogFacility = "RemoteClient.JsonRpc.DataSourceProcessor";

	public JsonRpcDataSourceProcessor(ILoggerFactory logFactory,
			IDataSourceMessageBus messageQueue,
			ITextSerializer textSerializer, ISendingPolicy defaultSendingPolicy,
			ExecutorService backgroundExecutor) {
		super(LogFacility,
				logFactory, messageQueue, textSerializer,
				defaultSendingPolicy, backgroundExecutor);
	}

	public JsonRpcDataSourceProcessor(ILogger logger,
			IDataSourceMessageBus messageQueue,
			ITextSerializer textSerializer, ISendingPolicy defaultSendingPolicy,
			ExecutorService backgroundExecutor) {
		super(logger, messageQueue, textSerializer, defaultSendingPolicy,
				backgroundExecutor);
	}

	@Override
	protected String GetMessageAddress(IDataSourceT<TData, TResult> source) {
		ArgumentChecks.requireNotNull(source, "source");

		return source.GetAddress();
	}

	@Override
	protected Type GetMessageResponseContentType(
			IDataSourceT<TData, TResult> source) {
		// Builds the runtime type ResponseT<R>, where R is the source's result type, for example
		// ResponseT<NextJobResult>. This lets the deserializer create the right result class
		// despite type erasure.
		return TypeToken.getParameterized(ResponseT.class, source.GetResultType())
				.getType();
	}

	@Override
	protected String GetMessageTarget(IDataSourceT<TData, TResult> source) {
		ArgumentChecks.requireNotNull(source, "source");

		return source.GetTarget();
	}

	@Override
	protected String GetMessageHint(TData data) {
		// The data argument is not null-checked here, so a null collector throws
		// NullPointerException.
		return data.GetDescription();
	}

	@Override
	protected Object TransformToMessageRequestContentObject(
			IDataSourceT<TData, TResult> source, TData data) {
		ArgumentChecks.requireNotNull(source, "source");

		// The target name also serves as the JSON-RPC method, and each call draws a new id from
		// the shared counter in Request.
		return new Request(Request.GetNextId(), source.GetTarget(),
				data.GetData());
	}

	@Override
	protected TransformResult TryTransformToDataResultObject(
			IDataSourceT<TData, TResult> source, Object result) {
		ArgumentChecks.requireNotNull(source, "source");
		ArgumentChecks.requireNotNull(result, "result");

		final TransformResult data = new TransformResult();

		// The cast expects the object built from the type given by GetMessageResponseContentType.
		// Any other type throws ClassCastException.
		final Response response = (Response) result;

		// The error takes priority. When an error is present the result is ignored, and the
		// exception carries the error's message, code and data under the source's target name.
		if (response.Error != null) {
			data.Result = null;
			data.Exception = new JsonRpcTargetException(source.GetTarget(),
					response.Error.GetMessage(), response.Error.GetCode(),
					response.Error.GetData());
		} else {
			// This cast is unchecked, so a result of the wrong type fails only later, where it is
			// used as TResult.
			data.Result = (TResult) response.GetResult();
			data.Exception = null;
		}

		return data;
	}
}
