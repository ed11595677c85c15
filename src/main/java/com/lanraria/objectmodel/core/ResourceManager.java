/*
 * Holds an object model's resources in a SparseArray keyed by ids from UniqueId.Next, each added
 * by a Resource's constructor. Callers look one up by id, destroy one or all, or walk those of one
 * exact class with OfType; destroyAll calls destroy on every resource before emptying the array.
 * Because the class is bound as a singleton per object model, each model has its own manager,
 * emptied by ObjectModel.clearResources.
 */
package com.lanraria.objectmodel.core;

import android.util.SparseArray;

import com.lanraria.objectmodel.UniqueId;

import java.util.Iterator;

public class ResourceManager {

	final SparseArray<Resource> resources = new SparseArray<>();

	public <T> Iterable<T> OfType(final Class<T> type) {
		return new Iterable<T>() {

			@Override
			public Iterator<T> iterator() {
				return new Iterator<T>() {

					T next;
					int i = 0;

					@Override
					public boolean hasNext() {
						while (i < resources.size()) {
							Resource resource = resources.valueAt(i);
							// Matches the exact class only, so OfType(Resource.class) skips
							// instances of subclasses; the match is cached and i stays on it until
							// next advances past it.
							if (resource != null && resource.getClass() == type) {
								next = (T) resource;
								return true;
							}

							++i;
						}

						return false;
					}

					@Override
					public T next() {
						++i;
						return next;
					}

					@Override
					public void remove() {
						// Removes the entry last returned by next, which sits just before i.
						resources.removeAt(--i);
					}
				};
			}
		};
	}

	public void destroy(int id) {
		resources.get(id).destroy();
		resources.remove(id);
	}

	public void destroyAll() {
		for (int i = 0; i < resources.size(); ++i) {
			resources.valueAt(i).destroy();
		}

		resources.clear();
	}
	
	public Resource get(int id) {
		return resources.get(id);
	}

	public int register(Resource resource) {
		int id = UniqueId.Next();
		resources.append(id, resource);
		return id;
	}

}
