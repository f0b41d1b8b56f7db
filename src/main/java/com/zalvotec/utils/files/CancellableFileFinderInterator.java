/*
 * Lazy depth-first file search over a stack of pending entries. hasNext pops entries until one
 * passes fileFilter, expanding each folder into its children on the way, and keeps that file in
 * nextFile; next hands it out and clears the slot. Both methods are synchronized, so one instance
 * can be shared between threads.
 */
package com.zalvotec.utils.files;

import android.os.AsyncTask;

import java.io.File;
import java.io.IOException;
import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Deque;
import java.util.HashSet;
import java.util.NoSuchElementException;
import java.util.Set;

/**
 * Walks a file tree depth first, lazily: each hasNext() lists only as many folders as it needs to
 * find the next file that fileFilter accepts. The walk stops when the given task is cancelled.
 * Folders are entered when dirFilter (null: all) accepts them, each real folder once, so links
 * that lead back up the tree do not loop. Entries of a folder come in the comparator's order
 * (null: as listed).
 */
public class CancellableFileFinderInterator
	{
	private final Predicate<File> dirFilter;
	private final Comparator<File> comparator;
	private final Predicate<File> fileFilter;
	/**
	 * Entries still to visit; the top of the stack is visited next.
	 */
	private final Deque<File> pending = new ArrayDeque<File>();
	/**
	 * Canonical paths of the folders that have already been expanded.
	 */
	private final Set<String> visitedDirs = new HashSet<String>();
	/**
	 * A file that was found but not yet returned; hasNext does no work while it is set.
	 */
	private File nextFile;

	public CancellableFileFinderInterator(File root, Predicate<File> dirFilter, Comparator<File> comparator, Predicate<File> fileFilter)
		{
		this.dirFilter = dirFilter;
		this.comparator = comparator;
		this.fileFilter = fileFilter;
		// The root is the first candidate, so fileFilter tests it like any other entry.
		pending.push(root);
		}

	public boolean hasNext()
		{
		return hasNext(null);
		}

	public synchronized boolean hasNext(AsyncTask<?, ?, ?> cancelToken)
		{
		while (nextFile == null && !pending.isEmpty())
			{
			// Checked before every entry. A cancelled task stops the search within one folder
			// listing, and pending and nextFile keep their state.
			if (cancelToken != null && cancelToken.isCancelled())
				return false;

			File file = pending.pop();
			// A folder's children are queued before the folder itself is tested, so an accepted
			// folder is returned first and its contents come after it.
			if (file.isDirectory())
				_pushChildren(file);
			// A null fileFilter accepts every entry, folders included.
			if (fileFilter == null || fileFilter.apply(file))
				nextFile = file;
			}
		return nextFile != null;
		}

	public synchronized File next(AsyncTask<?, ?, ?> cancelToken)
		{
		// A cancelled task and an exhausted walk both throw here.
		if (!hasNext(cancelToken))
			throw new NoSuchElementException();
		File file = nextFile;
		nextFile = null;
		return file;
		}

	private void _pushChildren(File dir)
		{
		// A rejected folder is still a candidate for fileFilter; only its contents are skipped.
		if (dirFilter != null && !dirFilter.apply(dir))
			return;
		try
			{
			// Canonical paths resolve links, so a link back to an ancestor maps to a path already
			// in the set and is not entered again.
			if (!visitedDirs.add(dir.getCanonicalPath()))
				return;
			}
		catch (IOException e)
			{
			// A folder whose canonical path cannot be resolved is skipped.
			return;
			}

		File[] children = dir.listFiles();
		// listFiles returns null when the folder cannot be read.
		if (children == null)
			return;
		if (comparator != null)
			Arrays.sort(children, comparator);
		// pushed last to first, so they are popped in order
		for (int i = children.length - 1; i >= 0; i--)
			pending.push(children[i]);
		}
	}
