/*
 * Declares the Dagger component tree for the app. SingletonC is the root @Component in @Singleton
 * scope, and each nested subcomponent is reached only through a builder module installed in its
 * parent. The chain runs from SingletonC to ActivityRetainedC and ServiceC, from ActivityRetainedC
 * to ActivityC and ViewModelC, from ActivityC to FragmentC and ViewC, and from FragmentC to
 * ViewWithFragmentC, so a component can be built only once its parent exists. Each component also
 * implements entry-point and injector interfaces: Hilt's managers use these to fetch child
 * builders, and the app's activities, receivers and widget get their dependencies through them.
 */
package online.rendatra.hub;

import androidx.hilt.work.HiltWrapper_WorkerFactoryModule;

import dagger.Binds;
import dagger.Component;
import dagger.Subcomponent;
import dagger.hilt.android.components.ActivityComponent;
import dagger.hilt.android.components.ActivityRetainedComponent;
import dagger.hilt.android.components.FragmentComponent;
import dagger.hilt.android.components.ServiceComponent;
import dagger.hilt.android.components.ViewComponent;
import dagger.hilt.android.components.ViewModelComponent;
import dagger.hilt.android.components.ViewWithFragmentComponent;
import dagger.hilt.android.flags.FragmentGetContextFix;
import dagger.hilt.android.flags.HiltWrapper_FragmentGetContextFix_FragmentGetContextFixModule;
import dagger.hilt.android.internal.builders.ActivityComponentBuilder;
import dagger.hilt.android.internal.builders.ActivityRetainedComponentBuilder;
import dagger.hilt.android.internal.builders.FragmentComponentBuilder;
import dagger.hilt.android.internal.builders.ServiceComponentBuilder;
import dagger.hilt.android.internal.builders.ViewComponentBuilder;
import dagger.hilt.android.internal.builders.ViewModelComponentBuilder;
import dagger.hilt.android.internal.builders.ViewWithFragmentComponentBuilder;
import dagger.hilt.android.internal.lifecycle.DefaultViewModelFactories;
import dagger.hilt.android.internal.lifecycle.HiltViewModelFactory;
import dagger.hilt.android.internal.lifecycle.HiltWrapper_DefaultViewModelFactories_ActivityModule;
import dagger.hilt.android.internal.lifecycle.HiltWrapper_HiltViewModelFactory_ActivityCreatorEntryPoint;
import dagger.hilt.android.internal.lifecycle.HiltWrapper_HiltViewModelFactory_ViewModelModule;
import dagger.hilt.android.internal.managers.ActivityComponentManager;
import dagger.hilt.android.internal.managers.FragmentComponentManager;
import dagger.hilt.android.internal.managers.HiltWrapper_ActivityRetainedComponentManager_ActivityRetainedComponentBuilderEntryPoint;
import dagger.hilt.android.internal.managers.HiltWrapper_ActivityRetainedComponentManager_ActivityRetainedLifecycleEntryPoint;
import dagger.hilt.android.internal.managers.HiltWrapper_ActivityRetainedComponentManager_LifecycleModule;
import dagger.hilt.android.internal.managers.HiltWrapper_ActivitySavedStateHandleModule;
import dagger.hilt.android.internal.managers.ServiceComponentManager;
import dagger.hilt.android.internal.managers.ViewComponentManager;
import dagger.hilt.android.internal.modules.ApplicationContextModule;
import dagger.hilt.android.internal.modules.HiltWrapper_ActivityModule;
import dagger.hilt.components.SingletonComponent;
import dagger.hilt.internal.GeneratedComponent;

import javax.inject.Singleton;

import online.rendatra.hub.core.database.DatabaseModule;
import online.rendatra.hub.core.network.NetworkModule;
import online.rendatra.hub.core.sync.OfflineSyncWorker_HiltModule;
import online.rendatra.hub.core.notification.BootReceiver_GeneratedInjector;
import online.rendatra.hub.core.notification.TodoActionReceiver_GeneratedInjector;
import online.rendatra.hub.core.notification.TodoAlarmReceiver_GeneratedInjector;
import online.rendatra.hub.core.notification.TodoAlertActivity_GeneratedInjector;
import online.rendatra.hub.ui.blog.BlogViewModel_HiltModules;
import online.rendatra.hub.ui.feedback.FeedbackViewModel_HiltModules;
import online.rendatra.hub.ui.memos.MemosViewModel_HiltModules;
import online.rendatra.hub.ui.notice.NoticeAdminViewModel_HiltModules;
import online.rendatra.hub.ui.notice.NoticeViewModel_HiltModules;
import online.rendatra.hub.ui.ops.OpsDashboardViewModel_HiltModules;
import online.rendatra.hub.ui.search.UnifiedSearchViewModel_HiltModules;
import online.rendatra.hub.ui.settings.SettingsViewModel_HiltModules;
import online.rendatra.hub.ui.share.ShareTargetActivity_GeneratedInjector;
import online.rendatra.hub.ui.todo.TodoViewModel_HiltModules;
import online.rendatra.hub.widget.TodoGlanceWidget;
import online.rendatra.hub.widget.TodoSyncWorker_HiltModule;

public final class HubApplication_HiltComponents {
    private HubApplication_HiltComponents() {
    }

    /**
     * Leaf of the tree with no modules and no injectors. It is built only from FragmentC through
     * ViewWithFragmentCBuilderModule, so views tied to a fragment see the fragment's bindings and
     * those of every ancestor.
     */
    @Subcomponent
    public abstract static class ViewWithFragmentC implements ViewWithFragmentComponent, GeneratedComponent {
        @Subcomponent.Builder
        interface Builder extends ViewWithFragmentComponentBuilder {
        }
    }

    /**
     * Installing ViewWithFragmentCBuilderModule makes ViewWithFragmentC this component's child.
     * ViewComponentManager obtains that builder through
     * ViewWithFragmentComponentBuilderEntryPoint, and FragmentEntryPoint supplies the fragment's
     * default ViewModel factories.
     */
    @Subcomponent(modules = ViewWithFragmentCBuilderModule.class)
    public abstract static class FragmentC implements FragmentComponent, DefaultViewModelFactories.FragmentEntryPoint,
            ViewComponentManager.ViewWithFragmentComponentBuilderEntryPoint, GeneratedComponent {
        @Subcomponent.Builder
        interface Builder extends FragmentComponentBuilder {
        }
    }

    /**
     * This is a child of ActivityC, not of FragmentC, so a view built here sees activity-level
     * bindings but none from any fragment. It has no modules of its own.
     */
    @Subcomponent
    public abstract static class ViewC implements ViewComponent, GeneratedComponent {
        @Subcomponent.Builder
        interface Builder extends ViewComponentBuilder {
        }
    }

    /**
     * Holds the bindings for the nine ViewModels through their BindsModule classes, while
     * ActivityRetainedC installs the matching KeyModule of each, and both lists name the same
     * nine. As a child of ActivityRetainedC it can use that component's bindings and SingletonC's.
     * HiltViewModelFactory reaches it through ViewModelFactoriesEntryPoint.
     */
    @Subcomponent(modules = {BlogViewModel_HiltModules.BindsModule.class,
            FeedbackViewModel_HiltModules.BindsModule.class, HiltWrapper_HiltViewModelFactory_ViewModelModule.class,
            MemosViewModel_HiltModules.BindsModule.class, NoticeAdminViewModel_HiltModules.BindsModule.class,
            NoticeViewModel_HiltModules.BindsModule.class, OpsDashboardViewModel_HiltModules.BindsModule.class,
            SettingsViewModel_HiltModules.BindsModule.class, TodoViewModel_HiltModules.BindsModule.class,
            UnifiedSearchViewModel_HiltModules.BindsModule.class})
    public abstract static class ViewModelC implements ViewModelComponent,
            HiltViewModelFactory.ViewModelFactoriesEntryPoint, GeneratedComponent {
        @Subcomponent.Builder
        interface Builder extends ViewModelComponentBuilder {
        }
    }

    @Subcomponent(modules = {HiltWrapper_ActivityModule.class,
            HiltWrapper_DefaultViewModelFactories_ActivityModule.class, FragmentCBuilderModule.class,
            ViewCBuilderModule.class})
    public abstract static class ActivityC implements ActivityComponent, DefaultViewModelFactories.ActivityEntryPoint,
            HiltWrapper_HiltViewModelFactory_ActivityCreatorEntryPoint,
            FragmentComponentManager.FragmentComponentBuilderEntryPoint,
            ViewComponentManager.ViewComponentBuilderEntryPoint, GeneratedComponent, MainActivity_GeneratedInjector,
            TodoAlertActivity_GeneratedInjector, ShareTargetActivity_GeneratedInjector {
        @Subcomponent.Builder
        interface Builder extends ActivityComponentBuilder {
        }
    }

    /**
     * The ViewModel KeyModules, the saved-state module and the lifecycle module sit here.
     * Installing both ActivityCBuilderModule and ViewModelCBuilderModule means ActivityC and
     * ViewModelC are each created from this component and inherit whatever it binds.
     */
    @Subcomponent(modules = {BlogViewModel_HiltModules.KeyModule.class, FeedbackViewModel_HiltModules.KeyModule.class,
            HiltWrapper_ActivityRetainedComponentManager_LifecycleModule.class,
            HiltWrapper_ActivitySavedStateHandleModule.class, ActivityCBuilderModule.class, ViewModelCBuilderModule.class,
            MemosViewModel_HiltModules.KeyModule.class, NoticeAdminViewModel_HiltModules.KeyModule.class,
            NoticeViewModel_HiltModules.KeyModule.class, OpsDashboardViewModel_HiltModules.KeyModule.class,
            SettingsViewModel_HiltModules.KeyModule.class, TodoViewModel_HiltModules.KeyModule.class,
            UnifiedSearchViewModel_HiltModules.KeyModule.class})
    public abstract static class ActivityRetainedC implements ActivityRetainedComponent,
            ActivityComponentManager.ActivityComponentBuilderEntryPoint,
            HiltWrapper_ActivityRetainedComponentManager_ActivityRetainedLifecycleEntryPoint, GeneratedComponent {
        @Subcomponent.Builder
        interface Builder extends ActivityRetainedComponentBuilder {
        }
    }

    /**
     * Child of SingletonC with no modules and no injector interfaces, so a service using it sees
     * only singleton bindings. ServiceComponentManager reaches its builder through the entry point
     * that SingletonC implements.
     */
    @Subcomponent
    public abstract static class ServiceC implements ServiceComponent, GeneratedComponent {
        @Subcomponent.Builder
        interface Builder extends ServiceComponentBuilder {
        }
    }

    @Component(modules = {ApplicationContextModule.class, DatabaseModule.class,
            HiltWrapper_FragmentGetContextFix_FragmentGetContextFixModule.class, HiltWrapper_WorkerFactoryModule.class,
            ActivityRetainedCBuilderModule.class, ServiceCBuilderModule.class, NetworkModule.class,
            OfflineSyncWorker_HiltModule.class, TodoSyncWorker_HiltModule.class})
    @Singleton
    public abstract static class SingletonC implements FragmentGetContextFix.FragmentGetContextFixEntryPoint,
            HiltWrapper_ActivityRetainedComponentManager_ActivityRetainedComponentBuilderEntryPoint,
            ServiceComponentManager.ServiceComponentBuilderEntryPoint, SingletonComponent, GeneratedComponent,
            HubApplication_GeneratedInjector, BootReceiver_GeneratedInjector, TodoActionReceiver_GeneratedInjector,
            TodoAlarmReceiver_GeneratedInjector, TodoGlanceWidget.WidgetEntryPoint {
    }

    @dagger.Module(subcomponents = ViewWithFragmentC.class)
    interface ViewWithFragmentCBuilderModule {
        @Binds
        ViewWithFragmentComponentBuilder bind(ViewWithFragmentC.Builder builder);
    }

    @dagger.Module(subcomponents = FragmentC.class)
    interface FragmentCBuilderModule {
        @Binds
        FragmentComponentBuilder bind(FragmentC.Builder builder);
    }

    @dagger.Module(subcomponents = ViewC.class)
    interface ViewCBuilderModule {
        @Binds
        ViewComponentBuilder bind(ViewC.Builder builder);
    }

    @dagger.Module(subcomponents = ViewModelC.class)
    interface ViewModelCBuilderModule {
        @Binds
        ViewModelComponentBuilder bind(ViewModelC.Builder builder);
    }

    @dagger.Module(subcomponents = ActivityC.class)
    interface ActivityCBuilderModule {
        @Binds
        ActivityComponentBuilder bind(ActivityC.Builder builder);
    }

    @dagger.Module(subcomponents = ActivityRetainedC.class)
    interface ActivityRetainedCBuilderModule {
        @Binds
        ActivityRetainedComponentBuilder bind(ActivityRetainedC.Builder builder);
    }

    @dagger.Module(subcomponents = ServiceC.class)
    interface ServiceCBuilderModule {
        @Binds
        ServiceComponentBuilder bind(ServiceC.Builder builder);
    }
}
