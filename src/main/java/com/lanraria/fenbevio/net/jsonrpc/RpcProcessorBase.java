/*
 * Dispatches a positional JSON-RPC call to a method of the concrete subclass. Process picks an
 * annotated public method with as many parameters as there are arguments, converts each argument
 * to its parameter type through the serializer, invokes it reflectively and returns the task it
 * produced. Conversion errors become InvalidParams and a missing match becomes MethodNotFound,
 * both as JsonRpcException.
 */
package com.lanraria.fenbevio.net.jsonrpc;

import bolts.Continuation;
import bolts.Task;

import com.google.gson.JsonArray;
import com.lanraria.fenbevio.diagnostic.ILogger;
import com.lanraria.fenbevio.net.security.MessageContext;
import com.lanraria.fenbevio.net.security.SecurityContext;
import com.lanraria.fenbevio.serialization.ITextSerializer;
import com.lanraria.fenbevio.serialization.SerializationException;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import org.joda.time.DateTime;
import org.joda.time.Duration;

import validation.ArgumentChecks;

public abstract class RpcProcessorBase {

    protected final ILogger Log;
    protected final SecurityContext executionContext;
    protected final MessageContext messageContext;

    protected RpcProcessorBase(SecurityContext executionContext, MessageContext messageContext, String logFacility) {
        ArgumentChecks.requireNotNull(executionContext, "executionContext");

        this.executionContext = executionContext;
        this.messageContext = messageContext;
        // A null facility falls back to the default name; messageContext is stored unchecked and
        // may be null.
        this.Log = executionContext.LogFactory.Create(logFacility != null ? logFacility : "RemoteClient.JsonRpc.RpcProcessorBase");
    }

    private static Object Deserialize(ITextSerializer serializer, Class<?> type, Object value) throws SerializationException {
        // Round-trips the value through text so a raw JSON element comes back as an instance of
        // the requested type.
        return serializer.Deserialize(serializer.Serialize(value), type);
    }

    private static List<Object> DeserializeParameters(ITextSerializer serializer, JsonArray args, Method method) throws JsonRpcException {
        List<Object> params = new ArrayList<>();

        try {
            Class<?>[] paramTypes = method.getParameterTypes();
            // Process has already matched the counts, so every index exists; any failure, not just
            // SerializationException, is reported as InvalidParams.
            for (int i = 0; i < paramTypes.length; i++)
                params.add(Deserialize(serializer, paramTypes[i], args.get(i)));

        } catch (SerializationException exc) {
            throw new JsonRpcException(ErrorType.InvalidParams, exc.getMessage());
        } catch (Throwable exc) {
            throw new JsonRpcException(ErrorType.InvalidParams, exc.getMessage());
        }

        return params;
    }

    public Task<ResponseResult> Process(ITextSerializer serializer, Object parameters) throws JsonRpcException, InvocationTargetException, IllegalAccessException {
        ArgumentChecks.require(parameters instanceof JsonArray, "parameters", "JsonArray expected");
        JsonArray args = (JsonArray) parameters;

        Log.Trace("enter.");

        Method callMethod = null;
        Task<ResponseResult> action;
        // getMethods returns public methods, inherited ones included, in no set order; only the
        // annotation and the parameter count are compared, so with two arguments the first
        // annotated two-parameter method found wins whatever its types.
        for (Method method : getClass().getMethods()) {
            RpcCallableMethodAttribute attr = method.getAnnotation(RpcCallableMethodAttribute.class);
            if (attr != null)
                if (method.getParameterTypes().length == args.size()) {
                    callMethod = method;
                    break;
                }
        }

        if (callMethod == null)
            throw new JsonRpcException(ErrorType.MethodNotFound);

        String className = callMethod.getDeclaringClass().getName();
        // Timing starts before conversion and covers the method's whole asynchronous run.
        DateTime swTotal = DateTime.now();
        Object[] values = DeserializeParameters(serializer, args, callMethod).toArray();
        if (Log.IsTraceEnabled()) {
            String valuesText = null;
            for (int i = 0; i < values.length; i++)
                valuesText = valuesText == null ? String.valueOf(values[i]) : valuesText + "," + values[i];
            Log.Trace("Calling method {0}, {1}\n    {2}", className, callMethod.getName(), valuesText);
        }

        // The method must return a Task of ResponseResult; exceptions it throws arrive wrapped in
        // InvocationTargetException.
        action = (Task<ResponseResult>) callMethod.invoke(this, values);
        // Logs the execution time; the caller still receives the original task
        action.onSuccess(new Continuation<ResponseResult, Object>() {
            @Override
            public Object then(Task<ResponseResult> task) throws Exception {
                // Runs only on success: a 1500 ms call exceeds 1200 ms and logs at Info, an 800 ms
                // call at Trace.
                Duration swTotalStopped = new Duration(DateTime.now().getMillis() - swTotal.getMillis());
                if (swTotalStopped.getMillis() > 1200L)
                    Log.Info("Executed method {0}, D: {1}", className, swTotalStopped);
                else
                    Log.Trace("Executed method {0}, D: {1}", className, swTotalStopped);

                return task;
            }
        });

        return action;
    }
}
