/*
 * Dispatches incoming JSON-RPC requests to processors registered by method name. Add and Remove
 * maintain a table of creator functions. HandleAsync builds a logger from the security context,
 * finds the creator for the request's method, creates a processor and runs it with the serializer
 * and the request params. Unknown methods, and failures from creating or running a processor,
 * become a completed task holding a Response with the request id and an Error, rather than a
 * faulted task.
 */
package com.lanraria.fenbevio.net.jsonrpc;

import bolts.CancellationToken;
import bolts.Continuation;
import bolts.Task;

import com.lanraria.fenbevio.ArgumentNullException;
import com.lanraria.fenbevio.diagnostic.ILogger;
import com.lanraria.fenbevio.net.messaging.ITarget;
import com.lanraria.fenbevio.net.messaging.MessageContent;
import com.lanraria.fenbevio.net.security.MessageContext;
import com.lanraria.fenbevio.net.security.SecurityContext;
import com.lanraria.fenbevio.serialization.ITextSerializer;

import java.util.Dictionary;
import java.util.Hashtable;

import functional.Function1;
import functional.Function2;

public class JsonRpcTarget implements
		ITarget<SecurityContext, MessageContext, Request, Response> {
	private final String LogFacility = "RemoteClient.JsonRpc.Target";

	/**
	 * Name reported by GetTarget.
	 */
	public final String TargetName = "jsonRpc";


	/**
	 * Returns a function that parses a message body into a Request using the given serializer.
	 * Serializer errors propagate out of Handle.
	 */
	public static Function1<MessageContent, Object> CreateDeserializer(
			final ITextSerializer serializer) {
		return new Function1<MessageContent, Object>() {

			@Override
			public Object Handle(MessageContent content) throws Exception {
				return (serializer.Deserialize(content.GetBody(),
						Request.class));
			}
		};
	}

	/**
	 * The two overloads each leave the other field null, so a response carries either an error or
	 * a result.
	 */
	private static <T extends ResponseResult> ResponseT<T> CreateResponse(int id, Error error) {
		return new ResponseT<T>(error, id, null);
	}

	private static <T extends ResponseResult> ResponseT<T> CreateResponse(int id, T result) {
		ResponseT<T> r = new ResponseT<T>(null, id, result);

		return r;
	}

	/**
	 * Returns a function that turns any object into text with the given serializer.
	 */
	public static Function1<Object, String> CreateSerializer(
			final ITextSerializer serializer) {
		return new Function1<Object, String>() {

			@Override
			public String Handle(Object obj) throws Exception {
				return serializer.Serialize(obj);
			}
		};
	}

	private ITextSerializer serializer;

	/**
	 * Maps method names to creators, starting with capacity 20. Hashtable rejects null keys and
	 * values, which is why Add checks both. Adding a name that already exists replaces its
	 * creator.
	 */
	private Dictionary<String, Function2<SecurityContext, MessageContext, RpcProcessorBase>> processorCreators = new Hashtable<String, Function2<SecurityContext, MessageContext, RpcProcessorBase>>(
			20);

	public JsonRpcTarget(ITextSerializer serializer) {
		this.serializer = serializer;
	}

	public void Add(
			String commandName,
			Function2<SecurityContext, MessageContext, RpcProcessorBase> creator) {
		if (creator == null)
			throw new IllegalArgumentException("creator");

		if (commandName == null)
			throw new IllegalArgumentException("commandName");

		processorCreators.put(commandName, creator);
	}

	private Function2<SecurityContext, MessageContext, RpcProcessorBase> GetCreator(
			Request request) {
		// Looks up the exact method name. A null method makes Hashtable.get throw
		// NullPointerException.
		return processorCreators.get(request.GetMethod());
	}

	@Override
	public String GetTarget() {
		return TargetName;
	}

	@Override
	public Task<Response> HandleAsync(SecurityContext securityContext,
			MessageContext messageContext, final Request request, CancellationToken cancellation) {
		// Throws for a null security context before any logging. The cancellation token is not
		// passed on to ProcessRequest.
		if (securityContext == null)
			throw new IllegalArgumentException("context");

		// A new logger is created for each request from the context's log factory.
		final ILogger logger = securityContext.LogFactory.Create(LogFacility);

		return ProcessRequest(logger, securityContext, messageContext, request);
	}

	private Task<Response> ProcessRequest(final ILogger logger,
			SecurityContext securityContext, MessageContext messageContext,
			final Request request) {
		logger.Debug("Processing the request \"{0}\".", request.GetMethod());

		Function2<SecurityContext, MessageContext, RpcProcessorBase> creator = GetCreator(request);

		// For an unknown method this returns a completed task with a MethodNotFound error whose
		// message is the method name. For example, a request for "foo" carries the message "foo"
		// rather than the default text.
		if (creator == null) {
			return Task
					.forResult((Response) (createErrorResponse(request.GetId(),
							new Error(ErrorType.MethodNotFound, request
									.GetMethod()))));
		}

		try {
			// Asks the creator for a processor on every request, passing the security and message
			// contexts.
			RpcProcessorBase processor = creator.Handle(securityContext,
					messageContext);

			Task<ResponseResult> task = processor.Process(serializer,
					request.GetParams());

			// Converts the processor's task into a Response. Failures thrown synchronously while
			// creating or starting the processor are handled by the catch blocks below.
			return task.continueWith(new Continuation<ResponseResult, Response>() {

				@Override
				public Response then(final Task<ResponseResult> result)
						throws Exception {
					// In the isFaulted() branch the task's error is mapped: IllegalArgumentException
					// becomes InvalidParams and everything else becomes InternalError. This
					// includes a JsonRpcException, whose own Error is not used on this path.
					if (result.isFaulted()) {
						Throwable ex = result.getError();

						if (ex instanceof IllegalArgumentException) {
							logger.Debug(
											ex,
											"Failed to process the request \"{0}\". Exception: {1}.",
											request.GetMethod(), ex.getMessage());
							return (Response) (createErrorResponse(request.GetId(),
									new Error(ErrorType.InvalidParams, ex.getMessage())));
						} else {
							logger.Debug(
											ex,
											"Failed to process the request \"{0}\". Exception: {1}.",
											request.GetMethod(), ex.getMessage());
							return (Response) (createErrorResponse(request.GetId(),
									new Error(ErrorType.InternalError, ex.getMessage())));
						}
					} else {
						// A cancelled task is not faulted, so it also ends up here, with a null
						// result.
						return (Response) (createResultResponse(request.GetId(),
								result.getResult()));
					}
				}
			});
		} catch (IllegalArgumentException ex) {
			// An IllegalArgumentException thrown synchronously maps to InvalidParams, the same
			// mapping used on the asynchronous path.
			logger.Debug(
					ex,
					"Failed to process the request '{0}'. Exception: {1}.",
					request.GetMethod(), ex.getMessage());
			return Task
					.forResult((Response) CreateResponse(request.GetId(), new Error(
							ErrorType.InvalidParams, ex.getMessage())));
		} catch (JsonRpcException ex) {
			// On this synchronous path a JsonRpcException keeps its own Error, including its code
			// and data.
			logger.Debug(ex, "Failed to process the request '{0}'. Exception: {1}.",
							request.GetMethod(), ex.getMessage());
			return Task.forResult((Response) CreateResponse(request.GetId(), ex.GetError()));
		} catch (Throwable ex) {
			// Any other synchronous throwable maps to InternalError with the throwable's message.
			logger.Debug(ex, "Failed to process the request '{0}'. Exception: {1}.",
							request.GetMethod(), ex.getMessage());
			return Task.forResult((Response) CreateResponse(request.GetId(), new Error(
					ErrorType.InternalError, ex.getMessage())));
		}
	}

	static <T extends ResponseResult> ResponseT<T> createErrorResponse(int id,
			Error error) {
		return CreateResponse(id, error);
	}

	static <T extends ResponseResult> ResponseT<T> createResultResponse(int id,
			T result) {
		return CreateResponse(id, result);
	}

	/**
	 * Returns true only if a creator was registered under the name. Unlike Add, a null name throws
	 * ArgumentNullException here.
	 */
	public boolean Remove(String commandName) {
		if (commandName == null)
			throw new ArgumentNullException("commandName");

		return processorCreators.remove(commandName) != null;
	}
}
