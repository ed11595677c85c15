package com.lanraria.rpc;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * A method a BroadcastDispatcher calls with the params of a received call intent.
 */
public interface Callable
{
	void call(ArrayList<Serializable> params);
}
