package com.lanbelor.generalpurpose.utils.thread;

import com.lanbelor.translog.log.msg.STL;

/**
 * A named piece of work that a MultiRunnableContainer runs on its pool.
 *
 * @param <I> the input type
 * @param <O> the result type
 */
public abstract class BaseMultiRunnable<I, O>
{
	protected final String name;
	protected final I input;
	protected final STL stl;

	public BaseMultiRunnable(String name, I input, STL stl)
	{
		this.name = name;
		this.input = input;
		this.stl = stl;
	}

	public abstract O exec(I input) throws Throwable;
}
