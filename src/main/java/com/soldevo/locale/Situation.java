package com.soldevo.locale;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.provider.BaseColumns;

import com.soldevo.locale.analytics.ExceptionService;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * A Situation with its {@link ConditionState} instances, grouped by flattened component key. Each
 * {@link ConditionState} in this mapping has the same component key as the key of the mapping.
 * 
 * This class is not thread safe.
 */
final class Situation {

	/**
	 * Projection for computing component keys only. activate() uses CONDITION_FULL_COLUMNS because
	 * it also needs serialized_bundle.
	 */
	static private final String[] CONDITION_COLUMNS = { "situation_id", //0 //$NON-NLS-1$
		"package", //1 //$NON-NLS-1$
		"activity_class", //2 //$NON-NLS-1$
		"type" //3 //$NON-NLS-1$
	};

	/**
	 * Placeholders take the situation ID first and the type second. The constructor and activate()
	 * build their argument arrays in that order.
	 */
	static private final String SELECTION_BY_SITUATION_AND_TYPE = String.format("%s = ? AND %s = ?", //$NON-NLS-1$
			"situation_id", "type"); //$NON-NLS-1$ //$NON-NLS-2$

	static private final String[] CONDITION_FULL_COLUMNS = { "situation_id", //0 //$NON-NLS-1$
		"package", //1 //$NON-NLS-1$
		"activity_class", //2 //$NON-NLS-1$
		"type", //3 //$NON-NLS-1$
		"serialized_bundle" //4 //$NON-NLS-1$
	};

	/**
	 * Sorts the rows that activate() fires by package, activity_class, blurb, then _ID, so the
	 * same data always fires in the same order.
	 */
	static private final String SORT_ORDER = String.format("%s, %s, %s, %s", "package", //$NON-NLS-1$ //$NON-NLS-2$
			"activity_class", "blurb", BaseColumns._ID); //$NON-NLS-1$ //$NON-NLS-2$

	/**
	 * Bound to the second placeholder of SELECTION_BY_SITUATION_AND_TYPE, so both queries read
	 * only rows of this type.
	 */
	static private final String TYPE_ONE = Integer.toString(1);

	static private final String SELECTION_BY_SITUATION = String
			.format("%s = ?", "situation_id"); //$NON-NLS-1$ //$NON-NLS-2$

	/**
	 * What to pass into {@link ContentValues#put(String, Boolean)} calls.
	 */
	final private ContentValues			mValues	= new ContentValues();

	/**
	 * Selection arguments holding the situation ID. Built once and cached to save object allocations
	 */
	final private String[]				mSituationIdArgs;

	/**
	 * Situation ID.
	 */
	private long						mSituationId;

	/**
	 * Row ID.
	 */
	protected final long				mRowId;

	/**
	 * Name.
	 */
	protected final String				mName;
	private final boolean				mPersistent;

	/**
	 * Mirrors the is_active value last written by activate() or deactivate().
	 */
	private boolean						mActive;

	/**
	 * Built from database rows, not from conditionsList, so these keys and the keys of
	 * conditionsByKey come from separate sources.
	 */
	final private Set<String>			mComponentKeys;

	/**
	 * Stays null until updateRequeryState() first runs.
	 */
	private RequeryType					mRequeryType;

	private long						mRequeryMillis;

	/**
	 * This is a map of lists where the key is the flattened component name
	 * and the value is a list of ConditionStates.
	 * This is to support the following Situation logic:
	 * A list of conditions for the SAME component should be
	 * OR'ed together, not AND'ed together.
	 */
	final private Map/* <String key, List<ConditionState> > */conditionsByKey;

	/**
	 * Result of the previous updateRequeryState() call, starting false. The next call reads it, so
	 * results depend on call history.
	 */
	private boolean						mSatisfied;

	/**
	 * Groups the {@link ConditionState} instances by their flattened component key.
	 *
	 * @param context Application context.
	 * @param sitId ID of the Situation.
	 * @param rowId Database row ID.
	 * @param name Name of the Situation.
	 * @param persistent True if Situation should remain active when the screen is off
	 * @param active Whether the situation is currently active or not
	 * @param conditionsList A list where each element is a {@link ConditionState}.
	 */
	public Situation(Context context, long sitId, long rowId, String name, boolean persistent, boolean active,
			List/* <ConditionState> */conditionsList) {
		if (null == context) {
			throw new IllegalArgumentException("context cannot be null"); //$NON-NLS-1$
		}

		if (null == name) {
			throw new IllegalArgumentException("name cannot be null"); //$NON-NLS-1$
		}

		if (null == conditionsList) {
			throw new IllegalArgumentException("conditionsList cannot be null"); //$NON-NLS-1$
		}

		// All elements are checked before any field is set or the query runs.
		for (final Iterator i = conditionsList.iterator(); i.hasNext();) {
			if (null == i.next()) {
				throw new IllegalArgumentException("Elements in conditionsList cannot be null"); //$NON-NLS-1$
			}
		}

		// Built once and reused as the selection arguments by every activate() and deactivate()
		// update.
		mSituationIdArgs = new String[] { Long.toString(sitId) };
		mSituationId = sitId;
		mRowId = rowId;
		mName = name;
		mActive = active;
		mPersistent = persistent;

		// Conditions sharing a flattened key go into one LinkedList in conditionsList order. The
		// map is read-only afterwards, but its lists are still LinkedList instances.
		final Map/* <String key, List<ConditionState> states> */map = new HashMap();
		for (final Iterator i = conditionsList.iterator(); i.hasNext();) {
			final ConditionState state = (ConditionState) i.next();
			List/* <ConditionState> */states = (List) map.get(state.getPluginComponent().flattenedName);
			if (null == states) {
				states = new LinkedList();
				map.put(state.getPluginComponent().flattenedName, states);
			}

			states.add(state);
		}
		conditionsByKey = Collections.unmodifiableMap(map);

		final Set/* <String key> */keys = new HashSet();

		/*
		 * Calculate the component keys
		 */
		{
			Cursor cursor = null;
			try {
				cursor = context.getContentResolver().query(ComponentColumns.componentsUri, CONDITION_COLUMNS,
						SELECTION_BY_SITUATION_AND_TYPE, new String[] { Long.toString(sitId), TYPE_ONE }, null);

				final int packageColumnIndex = cursor.getColumnIndexOrThrow("package"); //$NON-NLS-1$

				final int activityClassColumnIndex = cursor
						.getColumnIndexOrThrow("activity_class"); //$NON-NLS-1$

				// Duplicate rows for one component collapse into a single key in the set.
				for (; cursor.moveToNext();) {

					keys.add(PluginComponent.flattenName(cursor.getString(packageColumnIndex),
							cursor.getString(activityClassColumnIndex)));
				}
			} finally {
				// Closed in finally so that a missing column still releases the cursor.
				if (null != cursor) {
					cursor.close();
				}
			}
		}

		mComponentKeys = Collections.unmodifiableSet(keys);
	}

	/**
	 * Recomputes whether this Situation is satisfied, and then updates the
	 * requery type and requery delay.
	 * 
	 * @throws IllegalStateException
	 *             if the requery information in this class is invalid
	 */
	public final void updateRequeryState(Context context) {

		/*
		 * The situation is satisfied when every list of conditions has at
		 * least one condition that reports 16, or that reports 18 while the
		 * situation was already satisfied.
		 */
		boolean s = true;
		// With no condition lists the loop never runs, so the Situation counts as satisfied. The
		// satisfied branch then yields asynchronous with 0 ms.
		for (final Iterator i = conditionsByKey.values().iterator(); i.hasNext();) {
			final List/* <ConditionState> */states = (List) i.next();
			boolean listSatisfied = false;
			for (final Iterator j = states.iterator(); j.hasNext();) {
				final ConditionState state = (ConditionState) j.next();
				final int result = state.getConditionResult(context);
				// && binds tighter than ||, so 18 counts only if the previous call already left
				// mSatisfied true. Once satisfied, 18 keeps it satisfied.
				if (16 == result || 18 == result && mSatisfied) {
					listSatisfied = true;
					break;
				}
			}

			// Lists are AND'ed, so one unsatisfied list decides the result and the remaining lists
			// are skipped.
			if (!listSatisfied) {
				s = false;
				break;
			}
		}

		mSatisfied = s;

		if (!mSatisfied) {
			/*
			 * If not satisfied, only consider conditions which do not report
			 * 16, in order to determine what update would effect a state change.
			 * 
			 * 600000 ms is the cutoff between an exact alarm and polling.
			 */
			boolean firstLoop = true;
			long requeryMillis = 0;
			RequeryType requeryType = RequeryType.REQUERY_TYPE_ASYNCHRONOUS;

			for (final Iterator i = conditionsByKey.values().iterator(); i.hasNext();) {

				// A list holding only polling conditions keeps Long.MAX_VALUE as its delay.
				RequeryType minimumRequeryType = RequeryType.REQUERY_TYPE_ASYNCHRONOUS;
				long minimumRequeryMillis = Long.MAX_VALUE;
				boolean allSatisfied = true;

				final List/* <ConditionState> */states = (List) i.next();
				for (final Iterator j = states.iterator(); j.hasNext();) {
					final ConditionState state = (ConditionState) j.next();

					final int result = state.getConditionResult(context);
					if (16 == result) {
						continue;
					}

					allSatisfied = false;

					/*
					 * Switch on the requery type of each condition's individual
					 * calculation, and keep the minimum for this list.
					 */
					switch (state.getRequeryType()) {
					case REQUERY_TYPE_POLLING:
						switch (minimumRequeryType) {
						case REQUERY_TYPE_ASYNCHRONOUS:
							minimumRequeryType = RequeryType.REQUERY_TYPE_POLLING;
							/*
							 * Do not change the delay, just select the polling type.
							 */
							break;
						case REQUERY_TYPE_EXACT:
							// Exact 900000 ms followed by a polling condition becomes polling.
							// Exact 300000 ms stays exact.
							if (minimumRequeryMillis > 600000L) {
								/*
								 * If the minimum delay is above the cutoff, then just switch to polling.
								 */
								minimumRequeryType = RequeryType.REQUERY_TYPE_POLLING;
							}
							break;
						default:
							break;
						}
						break;
					case REQUERY_TYPE_EXACT:
						switch (minimumRequeryType) {
						case REQUERY_TYPE_ASYNCHRONOUS:
							minimumRequeryType = RequeryType.REQUERY_TYPE_EXACT;
							minimumRequeryMillis = state.getRequeryDelay();
							break;
						case REQUERY_TYPE_EXACT:
							final long stateActualDelay = state.getRequeryDelay();
							if (stateActualDelay < minimumRequeryMillis) {
								/*
								 * minimumType is already exact, so just update the minimum delay.
								 */
								minimumRequeryMillis = stateActualDelay;
							}
							break;
						case REQUERY_TYPE_POLLING:
							final long stateRequeryMillis = state.getRequeryDelay();
							// Polling followed by an exact condition at 300000 ms becomes exact at
							// 300000 ms.
							if (stateRequeryMillis < 600000L) {
								/*
								 * This condition has a delay under the cutoff, so it will be used for calculating the alarm.
								 */
								minimumRequeryType = RequeryType.REQUERY_TYPE_EXACT;
								minimumRequeryMillis = stateRequeryMillis;
							}
							break;
						default:
							throw new RuntimeException("Fell through switch statement"); //$NON-NLS-1$
						}
						break;
					default:
						break;
					}
				}

				// Also true for an empty list. Such a list leaves the running result unchanged.
				if (allSatisfied) {
					/*
					 * Every condition in this list is already satisfied, so the list adds nothing.
					 */
				}
				else if (firstLoop) {
					firstLoop = false;
					requeryMillis = minimumRequeryMillis;
					requeryType = minimumRequeryType;
				} else if (RequeryType.REQUERY_TYPE_ASYNCHRONOUS == requeryType || RequeryType.REQUERY_TYPE_ASYNCHRONOUS == minimumRequeryType) {
					/*
					 * if one of the two modes is asynchronous, then the result must be asynchronous
					 */
					requeryType = RequeryType.REQUERY_TYPE_ASYNCHRONOUS;
				} else if (RequeryType.REQUERY_TYPE_EXACT == requeryType) {
					if (RequeryType.REQUERY_TYPE_EXACT == minimumRequeryType) {
						// The longer delay wins across lists. Lists at 60000 and 120000 ms give
						// 120000 ms.
						requeryMillis = requeryMillis > minimumRequeryMillis ? requeryMillis : minimumRequeryMillis;
					} else if (RequeryType.REQUERY_TYPE_POLLING == minimumRequeryType) {

						if (requeryMillis > 600000L) {
							requeryType = RequeryType.REQUERY_TYPE_POLLING;
						}
					}
				} else if (RequeryType.REQUERY_TYPE_POLLING == requeryType) {
					if(RequeryType.REQUERY_TYPE_EXACT == minimumRequeryType && 
							minimumRequeryMillis < 600000L) {
						requeryType = RequeryType.REQUERY_TYPE_EXACT;
						requeryMillis = minimumRequeryMillis;
					}
				}
			}

			// If no list contributed, the result stays asynchronous with 0 ms.
			mRequeryMillis = requeryMillis;
			mRequeryType = requeryType;
		} else {
			long requeryMillis = 0;
			RequeryType requeryType = RequeryType.REQUERY_TYPE_ASYNCHRONOUS;

			/*
			 * If satisfied, consider only conditions which report 16, in order to determine what changes would effect a break in the Situation.
			 */

			for (final Iterator i = conditionsByKey.values().iterator(); i.hasNext();) {
				/*
				 * Reset for each list so that all the information from the list is deterministic.
				 */
				boolean listNotYetStarted = true;

				// Per-list maximum. Only conditions reporting 16 count here.
				RequeryType maximumListType = RequeryType.REQUERY_TYPE_ASYNCHRONOUS;
				long maximumListMillis = Long.MAX_VALUE;

				final List/* <ConditionState> */states = (List) i.next();
				for (final Iterator j = states.iterator(); j.hasNext();) {
					final ConditionState state = (ConditionState) j.next();

					final int result = state.getConditionResult(context);

					/*
					 * Ignore any condition that does not report 16.
					 */
					if (16 != result) {
						continue;
					}

					switch (state.getRequeryType()) {
					case REQUERY_TYPE_EXACT:
						if (listNotYetStarted) {
							/*
							 * this is the first interesting row, so just select its exact requery type.
							 */
							listNotYetStarted = false;
							maximumListType = RequeryType.REQUERY_TYPE_EXACT;
							maximumListMillis = state.getRequeryDelay();
						} else if (RequeryType.REQUERY_TYPE_EXACT == maximumListType) {
							/*
							 * maximum and state types are both exact, so keep the longer delay.
							 */
							final long stateRequeryMillis = state.getRequeryDelay();
							if (stateRequeryMillis > maximumListMillis) {
								maximumListMillis = stateRequeryMillis;
							}
						} else if (RequeryType.REQUERY_TYPE_POLLING == maximumListType) {
							/*
							 * maximum is polling, but state is exact. Switch to exact only when the delay is above the cutoff.
							 */
							final long stateRequeryMillis = state.getRequeryDelay();
							if (stateRequeryMillis > 600000L) {
								maximumListType = RequeryType.REQUERY_TYPE_EXACT;
								maximumListMillis = stateRequeryMillis;
							}
						}
						break;
					case REQUERY_TYPE_POLLING:
						if (listNotYetStarted) {
							/*
							 * this is the first interesting row, so just select polling.
							 */
							listNotYetStarted = false;
							maximumListType = RequeryType.REQUERY_TYPE_POLLING;
						} else if (RequeryType.REQUERY_TYPE_EXACT == maximumListType && maximumListMillis < 600000L) {
							maximumListType = RequeryType.REQUERY_TYPE_POLLING;
						}
						break;
					case REQUERY_TYPE_ASYNCHRONOUS:
						// listNotYetStarted stays true, so a later exact or polling condition in
						// the same list replaces this asynchronous type.
						maximumListType = RequeryType.REQUERY_TYPE_ASYNCHRONOUS;
						break;
					default:
						break;
					}
				}

				// The shorter delay wins across lists. Lists at 60000 and 120000 ms give 60000 ms.
				if (RequeryType.REQUERY_TYPE_ASYNCHRONOUS == requeryType) {
					if (RequeryType.REQUERY_TYPE_EXACT == maximumListType) {
						requeryType = RequeryType.REQUERY_TYPE_EXACT;
						requeryMillis = maximumListMillis;
					} else if (RequeryType.REQUERY_TYPE_POLLING == maximumListType) {
						requeryType = RequeryType.REQUERY_TYPE_POLLING;
					}
				} else if (RequeryType.REQUERY_TYPE_EXACT == requeryType) {
					if (RequeryType.REQUERY_TYPE_EXACT == maximumListType) {
						if (maximumListMillis < requeryMillis) {
							requeryMillis = maximumListMillis;
						}
					} else if (RequeryType.REQUERY_TYPE_POLLING == maximumListType) {
						// A polling list only has a delay below Long.MAX_VALUE if it was exact
						// under the cutoff before switching to polling.
						if (maximumListMillis < 600000L) {
							/*
							 * If maximumListMillis is shorter than the threshold, just keep the shorter timeout rather than switching over
							 * to polling.
							 */
							requeryMillis = Math.min(requeryMillis, maximumListMillis);
						} else {
							requeryType = RequeryType.REQUERY_TYPE_POLLING;
						}
					}
				} else if(RequeryType.REQUERY_TYPE_POLLING == requeryType) {
					if(RequeryType.REQUERY_TYPE_EXACT == maximumListType && maximumListMillis < 600000L) {
						requeryType = RequeryType.REQUERY_TYPE_EXACT;
						requeryMillis = maximumListMillis;
					}
				}
			}

			mRequeryType = requeryType;
			mRequeryMillis = requeryMillis;
		}

		/*
		 * Validation logic, so if the logic above doesn't reach the desired state it fails fast.
		 */
		if (null == mRequeryType) {
			throw new IllegalStateException("Requery type cannot be null"); //$NON-NLS-1$
		}

		// Delays come from getRequeryDelay(), so a negative delay ends up here. Zero
		// passes.
		if (mRequeryMillis < 0) {
			throw new IllegalStateException(String.format(
					"Requery millis %d is an illegal value.  It must be greater than 0", mRequeryMillis)); //$NON-NLS-1$
		}

	}

	/**
	 * Marks the Situation active, then fires its settings unless every component key is already in
	 * alreadyActivatedDatabaseKeys.
	 */
	public final void activate(Context context, final Set/* <String key> */alreadyActivatedDatabaseKeys) {
		// The database write happens only on the inactive-to-active change. mActive is set only
		// after update() returns.
		if (!mActive) {
			try {
				mValues.put("is_active", true); //$NON-NLS-1$
				context.getContentResolver().update(SituationMetadataUris.CONTENT_URI, mValues, SELECTION_BY_SITUATION,  mSituationIdArgs);
			} finally {
				// mValues is shared by activate() and deactivate(), so it is cleared even when
				// update() throws.
				mValues.clear();
			}

			mActive = true;
		}

		/*
		 * Only activate the components if some part of the situation doesn't already have an active component.
		 */
		if (!alreadyActivatedDatabaseKeys.containsAll(mComponentKeys)) {
			/*
			 * Fire all the settings of this Situation.
			 */
			Cursor cursor = null;
			try {
				// Reached only when some key is missing from alreadyActivatedDatabaseKeys. An
				// empty key set never gets here.
				cursor = context.getContentResolver().query(ComponentColumns.componentsUri,
						CONDITION_FULL_COLUMNS,
						SELECTION_BY_SITUATION_AND_TYPE,
						new String[] { Long.toString(mSituationId), TYPE_ONE }, SORT_ORDER);

				final Map/* <String nameFlattened, AbstractSetting> */settings = LocaleApplication.getManager(context)
						.getPlugins(1);

				final int packageColumnIndex = cursor.getColumnIndexOrThrow("package"); //$NON-NLS-1$

				final int activityClassColumnIndex = cursor
						.getColumnIndexOrThrow("activity_class"); //$NON-NLS-1$

				final int serializedBundleColumnIndex = cursor
						.getColumnIndexOrThrow("serialized_bundle"); //$NON-NLS-1$

				for (; cursor.moveToNext();) {
					final String flattenedName = PluginComponent.flattenName(cursor.getString(packageColumnIndex),
							cursor.getString(activityClassColumnIndex));

					final AbstractSetting setting = (AbstractSetting) settings.get(flattenedName);
					// Rows whose component has no entry in the settings map are skipped.
					if (null == setting) {
						/*
						 * This is an orphaned setting.
						 */
						continue;
					}

					// Checked per row, so already-activated components are not fired again. This
					// method never adds to the set.
					if (!alreadyActivatedDatabaseKeys.contains(flattenedName)) {
						try {
							// Any exception from deserializing or firing is reported, and the loop
							// goes on to the next row.
							setting.fire(context, LocaleHelper.deserializeBundle(cursor
									.getBlob(serializedBundleColumnIndex)));
						} catch (final ClassNotFoundException e) {
							ExceptionService.reportException(context, e, 
									false);
						} catch (Exception e) {
							ExceptionService.reportException(context, e, 
									false);
						}

					} else {
						/*
						 * Setting has already been activated for another situation
						 */
					}

				}
			} finally {
				if (null != cursor) {
					cursor.close();
				}
			}

		}

	}

	/**
	 * @return True if Situation should remain active when the screen is off
	 */
	public final boolean isPersistent() {
		return mPersistent;
	}

	/**
	 * This will return the strongest kind of subsequent requery type this
	 * Situation should use. This may not necessarily be accurate until
	 * {@link #updateRequeryState(Context)} is called.
	 * 
	 * @return The requery type.
	 */
	public final RequeryType getRequeryType() {
		return mRequeryType;
	}

	/**
	 * Unlike activate(), this always writes is_active, even when already inactive.
	 */
	public final void deactivate(Context context) {
		mActive = false;

		try {
			mValues.put("is_active", false); //$NON-NLS-1$
			context.getContentResolver().update(SituationMetadataUris.CONTENT_URI, mValues, SELECTION_BY_SITUATION, mSituationIdArgs);
		} finally {
			mValues.clear();
		}

	}

	/**
	 * Gets the delay after which this situation should be checked again.
	 * 
	 * @return requery delay in milliseconds. This may not necessarily be accurate
	 *         until {@link #updateRequeryState(Context)} is called.
	 * @throws UnsupportedOperationException
	 *             if {@link #getRequeryType()} does not return
	 *             {@link RequeryType#REQUERY_TYPE_EXACT}.
	 */
	public final long getRequeryMillis() {
		// Also throws while mRequeryType is still null before updateRequeryState() runs.
		if (RequeryType.REQUERY_TYPE_EXACT != mRequeryType) {
			throw new UnsupportedOperationException("Type was not REQUERY_TYPE_EXACT"); //$NON-NLS-1$
		}

		return mRequeryMillis;
	}

	/**
	 * Whether this Situation is satisfied or not.
	 * 
	 * @return True if satisfied, else false.
	 */
	public final boolean isSatisfied() {
		return mSatisfied;
	}

	public final boolean isActive() {
		return mActive;
	}

	/**
	 * @return This will return a set of component keys where each component key corresponds to
	 * a {@link PluginComponent#flattenName(String, String)} call.
	 */
	public final Set/* <String> */getComponentKeys() {
		// Fixed at construction and read-only.
		return mComponentKeys;
	}

	public final Map/* <String, List<ConditionState>> */getConditionsByKey() {
		return conditionsByKey;
	}
}
