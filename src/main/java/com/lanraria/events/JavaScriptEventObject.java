/*
 * Turns an event into a javascript: URL that calls a page function named by an optional prefix,
 * "on" and the event name, only when that name resolves to a function. Subclasses supply the name
 * and the ordered parameter list; getEventUrl joins the parameters, each encoded by toJson as a
 * JSON literal, into the call.
 */
package com.lanraria.events;

import java.util.EventObject;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class JavaScriptEventObject extends EventObject {
  private static final long serialVersionUID = 4046256956135957067L;

  public JavaScriptEventObject(Object source) {
    super(source);
  }

  /**
   * Accepts only JSON objects, arrays, strings, numbers and null, with Java null written as JSON
   * null; any other type, such as Boolean, throws JSONException.
   */
  private String toJson(Object value) throws JSONException {
    if (value instanceof JSONObject) {
      return value.toString();
    }
    if (value instanceof JSONArray) {
      return value.toString();
    }
    if (value instanceof String) {
      return JSONObject.quote((String) value);
    }
    if (value instanceof Number) {
      return JSONObject.numberToString((Number) value);
    }
    if (value == null || value == JSONObject.NULL) {
      return JSONObject.NULL.toString();
    }

    throw new JSONException("JSON param type not supported");
  }

  public String getEventUrl(String handlerName) throws JSONException {
    List<Object> params = getParams();

    StringBuilder functionName = new StringBuilder();
    functionName.append(handlerName);

    // The dot is added unless the prefix is empty or already ends in one: "app" gives app.onX, and
    // "" gives onX.
    if (!handlerName.equals("") && !handlerName.endsWith(".")) {
      functionName.append(".");
    }

    functionName.append("on");
    functionName.append(getName());

    StringBuilder handler = new StringBuilder();

    // The typeof check sits inside try/catch, so an undefined prefix leaves _sk false and the call
    // is skipped.
    handler.append("javascript: var _sk = false; try { _sk = typeof ").append(functionName).append(" === 'function'; } catch (e) { } if (_sk) { delete _sk;");

    handler.append(functionName);
    handler.append("(");

    for (int i = 0; i < params.size(); ++i) {
      handler.append(toJson(params.get(i)));

      if (i + 1 < params.size()) {
        handler.append(", ");
      }
    }

    handler.append("); }");
    return handler.toString();
  }

  public abstract String getName();

  public abstract List<Object> getParams();
}
