/*
 * Runs the situation engine on one shared background thread. MESSAGE_INIT_FIRST_STAGE registers a
 * content observer, loads situations from the provider and registers their condition plugins.
 * MESSAGE_UPDATE_CONDITION passes an Intent to every registered plugin, evaluates the situations
 * and sets the next alarm. MESSAGE_REBUILD_SITUATIONS tears down and reloads after provider
 * changes, and MESSAGE_SHUTDOWN tears down and signals a waiting thread. Every message releases
 * wakeLock when it finishes, so each sender must acquire it first.
 */
package com.soldevo.locale;

import android.app.AlarmManager;
import android.content.ContentProviderClient;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.ContentObserver;
import android.database.Cursor;
import android.database.CursorJoiner;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.os.Process;
import android.os.SystemClock;

import com.soldevo.locale.analytics.ExceptionService;
import com.soldevo.locale.storage.provider.LocaleProvider;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CountDownLatch;

/**
 * 处理所有{@link Situation}相关消息的处理程序，运行在后台{@link HandlerThread}上。
 */
final class SituationHandler extends Handler
{
    // 情景消息值
    /** 消息ID: 第一阶段初始化 */
    static final int MESSAGE_INIT_FIRST_STAGE                  = 1;

    /** 消息ID: 更新所有条件 */
    static final int MESSAGE_UPDATE_CONDITION                = 2;

    /** 消息ID: Shutdown系统并可能关闭. */
    static final int MESSAGE_SHUTDOWN                     = 3;

    /** 消息ID: 强制重建所有情景. */
    static final int MESSAGE_REBUILD_SITUATIONS          = 4;
    
    /**
     * Columns read from the situation table; _id is the CursorJoiner key.
     */
    static final String[] situationProjection = new String[]{"_id", "priority", "name", "enabled"};

    /**
     * Columns read from the metadata table; situation_id joins to the situation _id.
     */
    static final String[] activeProjection = new String[]{"situation_id", "is_active"};
    /**
     * Both cursors are sorted on the id cast to text because CursorJoiner compares key values as
     * strings. In numeric order ids 9 and 10 come as 9, 10, while the joiner expects "10" before
     * "9"; it would then report unmatched rows, and the load below throws on those.
     */
    static final String          idSortOrder          = String.format("CAST(%s AS TEXT)", "_id");
    static final String          situationIdSortOrder = String.format("CAST(%s AS TEXT)", "situation_id");

    /**
     * Selection argument for the type column; getPlugins is called with the same 0.
     */
    private static final String  zeroType             = Integer.toString(0);

    private static final String[] conditionProjection = new String[]{"situation_id", "package", "activity_class", "type", "serialized_bundle"};

    /**
     * Expands to "situation_id = ? AND type = ?".
     */
    private static final String   conditionSelection = String.format("%s = ? AND %s = ?", "situation_id", "type");

    private static final Comparator   situationComparator      = new SituationComparator();

    /**
     * Created once when the class loads and shared by every SituationHandler; its Looper runs
     * handleMessage.
     */
    private static final HandlerThread workerThread       = LocaleHelper.createHandlerThread(SituationDispatcher.class.getSimpleName(), Process.THREAD_PRIORITY_BACKGROUND);

    private final RequeryScheduler requeryScheduler;
    /**
     * Non-null only while initialized; SituationObserver reads it to ignore changes after
     * shutdown.
     */
    ContentObserver                contentObserver = null;

    /**
     * The sorted, unmodifiable list from loadSituations; null when the handler is not initialized.
     */
    private List             mSituations     = null;

    private final Context          mContext;
    
    /**
     * Released in the finally of handleMessage for every message.
     */
    final AnalyticsSession wakeLock; // 保持CPU唤醒

    private final ConditionRegistry conditionRegistry;

    /**
     * 情景处理程序的构造函数。
     * 
     * @param context 用于<i>应用程序</i> context.
     */
    public SituationHandler(final Context context, AnalyticsSession paramAnalyticsSession)
    {
    	//创建SituationHandler(工作线程的Looper)
        super(workerThread.getLooper());
        this.mContext = context;
        this.wakeLock = paramAnalyticsSession;
        this.conditionRegistry = new ConditionRegistry((byte) 0);
        this.requeryScheduler = new RequeryScheduler(context);
    }

    /**
     * 从{@link LocaleProvider}加载并返回{@link Situation Situations}列表。<br>
     * 此方法应从工作线程中调用
     * 
     * @param context Application Context.
     * @return 按{@link SituationComparator}排序的不可修改列表
     */
    private static List<Situation> loadSituations(final Context context)
    {
        final List<Situation> situations = new ArrayList<Situation>();
        Cursor situationCursor = null;
        Cursor activeCursor = null;
        try
        {
            // 获取数据库Cursor光标
            {
                // CursorQueryTask fills slot 0 and slot 1.
                final Cursor[] cursors = new Cursor[2];

                ContentProviderClient provider = null;
                try
                {
                    provider = context
                            .getContentResolver()
                            .acquireContentProviderClient(SituationUris.CONTENT_URI.getAuthority());

                    final LocaleProvider localProvider = (LocaleProvider) provider
                            .getLocalContentProvider();

                    // Both queries run in one provider transaction, so the two cursors show the
                    // same database state.
                    localProvider.runInTransaction(new CursorQueryTask(cursors, localProvider));
                    situationCursor = cursors[0];
                    activeCursor = cursors[1];
                }
                finally
                {
                    // The client is released once the cursors exist; the cursors stay open until
                    // the outer finally.
                    if (null != provider)
                        provider.release();
                }
            }

            // Walks both cursors in step by id; every situation row must match exactly one
            // metadata row.
            final CursorJoiner joiner = new CursorJoiner(situationCursor,
                    new String[] { "_id" }, activeCursor,
                    new String[] { "situation_id" });

            final int idIndex = situationCursor.getColumnIndexOrThrow("_id");
            final int priorityIndex = situationCursor.getColumnIndexOrThrow("priority");
            final int nameIndex = situationCursor.getColumnIndexOrThrow("name");
            final int enabledIndex = situationCursor.getColumnIndexOrThrow("enabled");
            final int activeIndex = activeCursor.getColumnIndexOrThrow("is_active");

            joinLoop:
            for (final CursorJoiner.Result joinerResult : joiner)
            {
                switch (joinerResult)
                {
                    case RIGHT:
                    case LEFT:
                    {
                        // A situation with no metadata row, or a metadata row with no situation,
                        // stops the whole load.
                        throw new RuntimeException("Database is in an inconsistent state");
                    }
                    case BOTH:
                    {
                        final long id = situationCursor.getLong(idIndex);

                        // 构建条件列表
                        final List<ConditionState> conditions = new ArrayList<ConditionState>();
                        {
                            Cursor conditionCursor = null;
                        	try
                            {
                        		//检查插件功能的查询
                        		Map<String, ConditionPlugin> conditionPluginMap = LocaleApplication.getManager(context).getPlugins(0);
                                
                                // Reads only the condition rows of this situation whose type is 0.
                                conditionCursor = context.getContentResolver().query(
                                        ComponentColumns.componentsUri, conditionProjection,
                                        conditionSelection, new String[] { Long.toString(id), zeroType }, null);

                                final int packageIndex = conditionCursor
                                        .getColumnIndexOrThrow("package");
                                final int classIndex = conditionCursor
                                        .getColumnIndexOrThrow("activity_class");
                                final int bundleIndex = conditionCursor
                                        .getColumnIndexOrThrow("serialized_bundle");

                                while (conditionCursor.moveToNext())
                                {
                                    final String flattenedName = PluginComponent.flattenName(
                                            conditionCursor.getString(packageIndex),
                                            conditionCursor.getString(classIndex));
                                    final Bundle deserializedBundle = LocaleHelper
                                            .deserializeBundle(conditionCursor.getBlob(bundleIndex));

                                    final ConditionPlugin plugin = conditionPluginMap
                                            .get(flattenedName);

                                    if (null == plugin)
                                    {
                                        // 条件插件不存在时，整个情景都不加载
                                        continue joinLoop;
                                    }

                                    // Each condition row becomes one state, which its own plugin
                                    // builds from the stored Bundle.
                                    conditions.add(plugin.createState(deserializedBundle));
                                }
                            }
                            catch (final Exception e)
                            {
                                // 查询出错时，报告异常并跳过整个情景
                                ExceptionService.reportException(context, e, false);
                                // The continue still runs the finally below, so the condition
                                // cursor is closed before the next joined row.
                                continue joinLoop;
                            }
                            finally
                            {
                                if (null != conditionCursor)
                                    conditionCursor.close();
                            }
                        }

                        // The active flag comes from the metadata row joined to this situation.
                        final Situation situation = new Situation(
                                context,
                                situationCursor.getLong(idIndex),
                                situationCursor.getLong(priorityIndex),
                                situationCursor.getString(nameIndex),
                                situationCursor.getInt(enabledIndex) != 0,
                                activeCursor.getInt(activeIndex) != 0,
                                conditions);

                        situations.add(situation);

                        break;
                    }
                    default:
                    {
                        break;
                    }
                }
            }
        }
        finally
        {
            if (null != situationCursor)
                situationCursor.close();

            if (null != activeCursor)
                activeCursor.close();
        }

        // Sorted by row id with SituationComparator.
        Collections.sort(situations, situationComparator);

        return Collections.unmodifiableList(situations);
    }

    private void updateConditions(final Intent intent)
    {
        // updateRegistrations always sets this map, even to an empty one, so this only fails
        // before initialization or after unregisterAll.
        if (null == conditionRegistry.registeredConditions)
            throw new IllegalStateException("mRegisteredConditions was null");//$NON-NLS-1$

        // 将Intent交给每个已注册的条件插件
        for (final Map.Entry entry : (Set<Map.Entry>) conditionRegistry.registeredConditions.entrySet())
        {
            // Each plugin is called inside its own try, so one failing plugin does not keep the
            // Intent from the others. On rebuild the Intent is null.
            try
            {
                ((ConditionPlugin) entry.getValue()).onIntentReceived(mContext, intent);
            }
            catch (final Exception e)
            {
                ExceptionService.reportException(mContext, e, false);
            }
        }

        // Evaluation runs only after every plugin has seen the Intent.
        requeryScheduler.evaluateSituations(mSituations, mContext);

        // 安排下一次情景更新，至少间隔5秒
        final long nextRequery = Math.max(RequeryScheduler.computeNextRequery(mSituations), 5000L);
        Logger.LOGV("Next situation update scheduled in %d [seconds]", Math.round(nextRequery / 1000.0F));
        final long now = SystemClock.elapsedRealtime();
        // 防止相加溢出
        final long triggerAt = nextRequery < Long.MAX_VALUE - now ? now + nextRequery : Long.MAX_VALUE;
        // Setting an alarm with the same pendingIntent replaces any earlier one, so only the
        // latest schedule is kept.
        requeryScheduler.alarmManager.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, triggerAt, requeryScheduler.pendingIntent);
    }

    @Override
    public final void handleMessage(final Message message)
    {
        try
        {
            // All cases run one at a time on the single worker thread, so no two of them overlap.
            switch (message.what)
            {
            	//初始化第一阶段
                case MESSAGE_INIT_FIRST_STAGE:
                {
                	//情景重复调用
                    if (null != mSituations)
                        throw new IllegalStateException("mSituations wasn't null before initializing");//$NON-NLS-1$
                    
                    //设置数据监听registerContentObserver
                    contentObserver = new SituationObserver(this, this);
                    // true also watches descendant URIs; changes to the situation table and to the
                    // components table reach the same observer.
                    mContext.getContentResolver().registerContentObserver(SituationUris.CONTENT_URI, true, contentObserver);
                    mContext.getContentResolver().registerContentObserver(ComponentColumns.componentsUri, true, contentObserver);
                    
                    // Plugins are registered only after the list is loaded, because
                    // updateRegistrations reads it.
                    mSituations = loadSituations(mContext);
                    conditionRegistry.updateRegistrations(mSituations, mContext);
                    break;
                }
                
                case MESSAGE_UPDATE_CONDITION:
                {
                	if (null == mSituations)
                        throw new IllegalStateException("mSituations was null when updating");//$NON-NLS-1$
                	// The obj field carries the Intent that triggered the update.
                	updateConditions((Intent)message.obj);
                  break;
                }
                
                case MESSAGE_SHUTDOWN:
                {
                	// arg1 == 1 means deactivate, as when the engine is switched off. Only then is the
                	// alarm cancelled and every active row marked inactive.
                	final boolean deactivate = (1 == message.arg1);
                	  // The observer is unregistered first, so the metadata write below cannot
                	  // queue a rebuild.
                	  if (contentObserver != null)
                      {
                          mContext.getContentResolver().unregisterContentObserver(contentObserver);
                          contentObserver = null;
                      }
                      mSituations = null;

                      conditionRegistry.unregisterAll(mContext);

                      // The active masks are dropped together with the situations.
                      requeryScheduler.activeMasks.clear();

                      if (deactivate)
                      {
                          requeryScheduler.cancelAlarm();

                          final ContentValues on = new ContentValues(1);

                          on.put("is_active", Boolean.FALSE);

                          // A null selection updates every metadata row.
                          mContext.getContentResolver().update(SituationMetadataUris.CONTENT_URI, on, null,
                                  null);
                      }
                  break;
                }
                
                case MESSAGE_REBUILD_SITUATIONS:
                {
                    //情景重新创建
                    if (null != mSituations)
                    {
                        // Runs only while initialized, so a rebuild still queued after shutdown
                        // does nothing except release the wake lock.
                        mSituations = null;

                        conditionRegistry.unregisterAll(mContext);

                        requeryScheduler.activeMasks.clear();

                        requeryScheduler.cancelAlarm();

                        final ContentValues on = new ContentValues(1);

                        on.put("is_active", Boolean.FALSE);

                        // Every row is marked inactive before the reload, so each reloaded
                        // situation starts inactive and is activated again only if it is
                        // satisfied.
                        mContext.getContentResolver().update(SituationMetadataUris.CONTENT_URI, on, null, null);

                        mSituations = loadSituations(mContext);

                        conditionRegistry.updateRegistrations(mSituations, mContext);

                        // Plugins get a null Intent; the call evaluates the new list and sets the
                        // next alarm.
                        updateConditions(null);
                    }
                    break;
                }
                default:
                {
                	// The finally still releases the wake lock for an unknown message.
                	throw new AssertionError("Fell through switch statement");//$NON-NLS-1$
                }
            }
        }
        finally
        {
            // Runs even when a case throws, so every acquire by a sender is matched by a release.
            wakeLock.release();

            // For shutdown, obj must be a CountDownLatch. It is counted down even when the
            // shutdown fails, so the waiting thread is never left blocked.
            if (MESSAGE_SHUTDOWN == message.what)
                ((CountDownLatch) message.obj).countDown();
        }
    }//finish handleMessage()
}// finish SituationHandler
