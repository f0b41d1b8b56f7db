/*
 * Checks three helpers one at a time: MemoryTrimmer retrying a failing call after a trim,
 * CancellableFileFinderInterator walking a directory tree through a filter and giving up on a
 * cancelled task, and WorkerMessager handling messages in order on its own thread. The plain
 * Application in @Config keeps the app's own Application class out of these tests.
 */
package com.zalvotec.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.os.AsyncTask;
import android.os.Message;

import com.solvelin.appsupport.runnables.Function;
import com.zalvotec.messagers.WorkerMessager;
import com.zalvotec.utils.files.CancellableFileFinderInterator;
import com.zalvotec.utils.files.Predicate;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class UtilsTest
{
	@Test
	public void memoryTrimmerTrimsAndRetriesOnceAfterOutOfMemory()
	{
		final int[] calls = {0};
		final List<Integer> trims = new ArrayList<>();
		MemoryTrimmer.addTrimmable(new MemoryTrimmer.MemoryTrimmable()
		{
			public boolean trimMemory(int level) { trims.add(level); return true; }
		});
		String r = MemoryTrimmer.create(new Function<String>()
		{
			public String run()
			{
				// Only the first call fails, so calls reaching 2 proves exactly one retry.
				if (calls[0]++ == 0) throw new OutOfMemoryError();
				return "ok";
			}
		});
		assertEquals("ok", r);
		assertEquals(2, calls[0]);
		// Exactly one trim, with level 80.
		assertEquals(Arrays.asList(80), trims);
	}

	@Test
	public void fileFinderWalksTheTreeAndStopsWhenCancelled() throws Exception
	{
		File root = Files.createTempDirectory("finder").toFile();
		new File(root, "a/b").mkdirs();
		new File(root, "a/b/x.png").createNewFile();
		new File(root, "a/y.txt").createNewFile();
		new File(root, "z.png").createNewFile();
		Predicate<File> png = new Predicate<File>()
		{
			public boolean apply(File file) { return file.getName().endsWith(".png"); }
		};
		// hasNext(null) and next(null) pass no task, so no cancel check stops the walk.
		CancellableFileFinderInterator it = new CancellableFileFinderInterator(root, null, null, png);
		List<String> names = new ArrayList<>();
		while (it.hasNext(null)) names.add(it.next(null).getName());
		Collections.sort(names);
		// y.txt is filtered out and x.png, two levels down, is found.
		assertEquals(Arrays.asList("x.png", "z.png"), names);

		AsyncTask<Void, Void, Void> task = new AsyncTask<Void, Void, Void>()
		{
			protected Void doInBackground(Void... v) { return null; }
		};
		task.cancel(false);
		// The task never ran, but cancel(false) marks it cancelled, so hasNext gives false though
		// two files match.
		assertFalse(new CancellableFileFinderInterator(root, null, null, png).hasNext(task));
	}

	@Test
	public void workerMessagerDeliversInOrderOnItsThread() throws Exception
	{
		// Synchronized because the worker thread adds while the test thread reads.
		final List<Integer> got = Collections.synchronizedList(new ArrayList<Integer>());
		final CountDownLatch done = new CountDownLatch(5);
		class Worker extends WorkerMessager
		{
			Worker() { super("worker"); }

			@Override
			protected void handleMessage(Message msg)
			{
				// Adding only on the worker thread itself means a message handled elsewhere leaves
				// a gap in got.
				if (Thread.currentThread() == this) got.add(msg.what);
				done.countDown();
			}

			void send(int i) { waitForThreadHandler(); sendMsg(i, null); }
		}
		Worker w = new Worker();
		w.start();
		for (int i = 0; i < 5; i++) w.send(i);
		assertTrue(done.await(5, TimeUnit.SECONDS));
		assertEquals(Arrays.asList(0, 1, 2, 3, 4), got);
	}
}
