package com.zalvotec.BitmapEditor.utils;

import java.util.Collection;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * Pool of objects backed by a blocking queue. An optional
 * {@link ObjectPoolFactory} can be used to create the initial population.
 */
public final class PoolWithBlockingQue<T>
	{
	public static interface ObjectPoolFactory<T>
		{
		/**
		 * Returns a new instance of the pooled object.
		 * 
		 * @return a new instance of the pooled object.
		 */
		T create();

		}

	private final BlockingQueue<T> objects;

	private ObjectPoolFactory<T> factory = null;
	
	
	/**
	 * Initialize an empty pool.
	 * 
	 * @param objFactory
	 *          the factory for pooled objects
	 */
	public PoolWithBlockingQue(ObjectPoolFactory<T> objFactory)
		{
		this.factory = objFactory;
		// Unbounded and empty: borrowObject blocks until some object is returned.
		this.objects = new LinkedBlockingQueue<T>();
		
		}

	/**
	 * Initialize the pool with {@code count} objects created by the factory.
	 * 
	 * @param objFactory
	 *          the factory for pooled objects
	 * @param count
	 *          number of objects to create initially
	 */
	public PoolWithBlockingQue(ObjectPoolFactory<T> objFactory, long count)
		{
		this.factory = objFactory;
		this.objects = new LinkedBlockingQueue<T>();
		// Objects are created eagerly; a count of 0 or less leaves the pool empty.
		for (long i = 0; i < count; ++i)
		  this.objects.add(factory.create());
		}

	/**
	 * Initialize the pool with the given objects; its capacity is the number of objects.
	 * 
	 * @param objFactory
	 *          the factory for pooled objects, may be {@code null}
	 * @param objects
	 *          initial population
	 */
	public PoolWithBlockingQue(ObjectPoolFactory<T> objFactory,
			final Collection<? extends T> objects)

		{
		this.factory = objFactory;

		// Bounded to the initial size, so returning more objects than were borrowed blocks. An
		// empty collection throws IllegalArgumentException, and a null element throws
		// NullPointerException.
		this.objects = new ArrayBlockingQueue<T>(objects.size(), false, objects);
		

		}

	/**
	 * Initialize the pool with the given objects and no factory.
	 * 
	 * @param objects
	 *          the objects to pool
	 */
	public PoolWithBlockingQue(final Collection<? extends T> objects)
		{
		this(null, objects);
		}

	
	
	/**
	 * Borrows an object from the pool, waiting until one is available.
	 * 
	 * @return the borrowed object
	 * @throws InterruptedException 
	 */
	public T borrowObject() throws InterruptedException
		{
		
		// Blocks indefinitely while the pool is empty.
		T obj = objects.take();
		
		if (obj == null)
			{
			obj = (factory!=null)?factory.create():null;
			if (obj != null)
				objects.add(obj);
			}
		return obj;

		}

	/**
	 * Returns an object to the pool, waiting for space if necessary.
	 * 
	 * @param obj
	 *          the object to return back to the pool
	 * @throws NullPointerException
	 *           if {@code obj} is {@code null}
	 * @throws InterruptedException 
	 */
	public void returnObject(T obj) throws InterruptedException
		{
		// Can block only in the collection-built pool when it is full; the unbounded queues never
		// block here.
		objects.put(obj);
		
		}

	}
