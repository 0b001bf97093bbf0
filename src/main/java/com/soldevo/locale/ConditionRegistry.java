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
   * Maps flattened plugin name to plugin. Null means nothing is registered, and updateConditions
   * then throws.
   */
  HashMap registeredConditions = null;

  private ConditionRegistry()
  {
  }

  ConditionRegistry(byte b)
  {
    this();
  }
  
  /**
   * Merges condition states of persistent situations under each key. Lists from several situations
   * are concatenated, and duplicates are kept.
   */
  private static Map groupBindingsByKey(List list)
  {
    HashMap localHashMap = new HashMap();
    Iterator localIterator1 = list.iterator();
    while (localIterator1.hasNext())
    {
      Situation localSituation = (Situation)localIterator1.next();
      if (localSituation.isPersistent())
      {
        Iterator localIterator2 = localSituation.getConditionsByKey().entrySet().iterator();
        while (localIterator2.hasNext())
        {
          Map.Entry localEntry = (Map.Entry)localIterator2.next();
          List locList = (List)localHashMap.get(localEntry.getKey());
          if (locList == null)
          {
            locList = new ArrayList();
            localHashMap.put(localEntry.getKey(), locList);
          }
          locList.addAll((Collection)localEntry.getValue());
        }
      }
    }
    return localHashMap;
  }
  
  /**
   * Stops every registered plugin, then nulls the map; a second call does nothing.
   */
  final void unregisterAll(Context context)
  {
    if (registeredConditions != null)
    {
      Iterator iterator = registeredConditions.entrySet().iterator();
      while (iterator.hasNext())
        ((ConditionPlugin)((Map.Entry)iterator.next()).getValue()).stopListening(context);
      registeredConditions = null;
    }
  }
  
  /**
   * Only persistent situations register plugins. A plugin used by several situations is registered
   * once under its flattened name.
   */
  final void updateRegistrations(List list, Context context)
  {
    HashMap hashmap1 = new HashMap();
    Iterator iterator = list.iterator();
    while (iterator.hasNext())
    {
      Situation situation = (Situation)iterator.next();
      if (situation.isPersistent())
      {
        Iterator iterator1 = situation.getConditionsByKey().values().iterator();
        while (iterator1.hasNext()) 
        {
          for (Iterator iterator2 = ((List)iterator1.next()).iterator(); iterator2.hasNext();)
          {
            PluginComponent pluginSetting = ((ConditionState)iterator2.next()).getPluginComponent();
            if (pluginSetting instanceof ConditionPlugin)
              hashmap1.put(pluginSetting.flattenedName, (ConditionPlugin)pluginSetting);
          }
        }
      }
    }

    // 新增的条件
    HashMap hashmap;
    // 不再需要的条件
    HashMap hashmap2;
    // hashmap collects newly needed plugins and hashmap2 those no longer needed; plugins kept
    // across updates get no callback.
    if (registeredConditions == null)
    {
      hashmap2 = new HashMap();
      hashmap = hashmap1;
    }
    else
    {
      hashmap = new HashMap(hashmap1);
      for (Iterator iterator3 = registeredConditions.keySet().iterator(); iterator3.hasNext();)
        hashmap.remove((String)iterator3.next());

      hashmap2 = new HashMap(registeredConditions);
      for (Iterator iterator5 = hashmap1.keySet().iterator(); iterator5.hasNext();)
        hashmap2.remove((String)iterator5.next());
    }
    // The registry is replaced before callbacks run, so it already reflects the new set if a
    // callback fails.
    registeredConditions = hashmap1;
    Map map = groupBindingsByKey(list);
    // Each new plugin receives the states grouped under its key.
    for (Iterator iterator6 = hashmap.entrySet().iterator(); iterator6.hasNext();)
    {
    	Map.Entry mapentry4 = (Map.Entry)iterator6.next();
        ((ConditionPlugin)mapentry4.getValue()).onRequery(context, (List)map.get(mapentry4.getKey()));
    }

    for (Iterator iterator7 = hashmap2.entrySet().iterator(); iterator7.hasNext();)
    {
    	Map.Entry mapentry3 = (Map.Entry)iterator7.next();
        ((ConditionPlugin)mapentry3.getValue()).stopListening(context);
    }
  }
}
