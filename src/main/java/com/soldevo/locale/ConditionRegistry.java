/*
 * Keeps track of which condition plugins are listening for the persistent situations, and starts
 * or stops them as the situation list changes. updateRegistrations gathers the plugins named by
 * the condition states of every persistent situation and compares that set with
 * registeredConditions. Each newly needed plugin gets its grouped states through onRequery, and
 * each plugin no longer needed gets stopListening. unregisterAll stops every registered plugin and
 * nulls the map, so the next updateRegistrations treats all needed plugins as new.
 */
package com.soldevo.locale;

import android.content.Context;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

final class ConditionRegistry
{
  /**
   * Plugins that are currently listening, keyed by flattened plugin name. It is null before the
   * first updateRegistrations and after unregisterAll.
   */
  HashMap registeredConditions = null;

  private ConditionRegistry()
  {
  }

  ConditionRegistry(byte ignored)
  {
    this();
  }
  
  /**
   * Merges the per-key state lists of all persistent situations into one list per key, so a plugin
   * used by several situations receives every one of its states at once. Non-persistent situations
   * add nothing.
   */
  private static Map groupBindingsByKey(List situations)
  {
    HashMap statesByKey = new HashMap();
    Iterator situationIterator = situations.iterator();
    while (situationIterator.hasNext())
    {
      Situation situation = (Situation)situationIterator.next();
      if (situation.isPersistent())
      {
        Iterator entryIterator = situation.getConditionsByKey().entrySet().iterator();
        while (entryIterator.hasNext())
        {
          Map.Entry entry = (Map.Entry)entryIterator.next();
          List states = (List)statesByKey.get(entry.getKey());
          if (states == null)
          {
            states = new ArrayList();
            statesByKey.put(entry.getKey(), states);
          }
          states.addAll((Collection)entry.getValue());
        }
      }
    }
    return statesByKey;
  }
  
  final void unregisterAll(Context context)
  {
    // If the map is already null, the call does nothing.
    if (registeredConditions != null)
    {
      Iterator iterator = registeredConditions.entrySet().iterator();
      while (iterator.hasNext())
        ((ConditionPlugin)((Map.Entry)iterator.next()).getValue()).stopListening(context);
      registeredConditions = null;
    }
  }
  
  final void updateRegistrations(List situations, Context context)
  {
    HashMap neededConditions = new HashMap();
    Iterator situationIterator = situations.iterator();
    while (situationIterator.hasNext())
    {
      Situation situation = (Situation)situationIterator.next();
      if (situation.isPersistent())
      {
        Iterator stateListIterator = situation.getConditionsByKey().values().iterator();
        while (stateListIterator.hasNext()) 
        {
          for (Iterator stateIterator = ((List)stateListIterator.next()).iterator(); stateIterator.hasNext();)
          {
            PluginComponent pluginSetting = ((ConditionState)stateIterator.next()).getPluginComponent();
            // The map is keyed by flattened name, so a plugin used by several states appears once,
            // and a later entry with the same name replaces the earlier one.
            if (pluginSetting instanceof ConditionPlugin)
              neededConditions.put(pluginSetting.flattenedName, (ConditionPlugin)pluginSetting);
          }
        }
      }
    }

    // 新增的条件
    HashMap addedConditions;
    // 不再需要的条件
    HashMap removedConditions;
    // addedConditions collects newly needed plugins and removedConditions those no longer needed;
    // plugins kept across updates get no callback.
    if (registeredConditions == null)
    {
      removedConditions = new HashMap();
      addedConditions = neededConditions;
    }
    else
    {
      // Example: registered {A, B} and needed {B, C} give added {C} and removed {A}.
      addedConditions = new HashMap(neededConditions);
      for (Iterator registeredKeyIterator = registeredConditions.keySet().iterator(); registeredKeyIterator.hasNext();)
        addedConditions.remove((String)registeredKeyIterator.next());

      removedConditions = new HashMap(registeredConditions);
      for (Iterator neededKeyIterator = neededConditions.keySet().iterator(); neededKeyIterator.hasNext();)
        removedConditions.remove((String)neededKeyIterator.next());
    }
    // The new map is stored before any plugin callback runs.
    registeredConditions = neededConditions;
    Map statesByKey = groupBindingsByKey(situations);
    for (Iterator addedIterator = addedConditions.entrySet().iterator(); addedIterator.hasNext();)
    {
    	// The states are looked up in statesByKey under the plugin's key; get returns null when no
    	// list is stored under that key.
    	Map.Entry entry = (Map.Entry)addedIterator.next();
        ((ConditionPlugin)entry.getValue()).onRequery(context, (List)statesByKey.get(entry.getKey()));
    }

    for (Iterator removedIterator = removedConditions.entrySet().iterator(); removedIterator.hasNext();)
    {
    	Map.Entry entry = (Map.Entry)removedIterator.next();
        ((ConditionPlugin)entry.getValue()).stopListening(context);
    }
  }
}
