/*
 * Builds the network stack that Dagger injects: one OkHttpClient with header, authentication,
 * locale and response interceptors plus a token authenticator, one Gson with custom type adapters,
 * and one Moshi. Retrofit service interfaces are built from that client and Gson. Most of them
 * share the Rx-enabled Retrofit from provideRetrofitRx, while the auth service, the two main API
 * services, the file service and the timeline service each build their own. Base URLs come from an
 * Environment that EnvironmentRepository reads from SharedPreferences. Each Retrofit fixes its
 * base URL when it is built, so a later environment change does not reach service singletons that
 * already exist.
 */
package com.vallelix.dagger.modules;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;

import com.google.gson.FieldNamingPolicy;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.vallelix.Environment;
import com.vallelix.EnvironmentRepository;
import com.vallelix.api.interceptor.AuthenticationInterceptor;
import com.vallelix.api.interceptor.DefaultHeaderInterceptor;
import com.vallelix.api.interceptor.LocaleInterceptor;
import com.vallelix.api.interceptor.ResponseInterceptor;
import com.vallelix.api.interceptor.TokenAuthenticator;
import com.vallelix.api.typeadapter.ErrorCodeTypeAdapter;
import com.vallelix.api.typeadapter.InstantTypeAdapter;
import com.vallelix.api.typeadapter.JavaNetURITypeAdapter;
import com.vallelix.api.typeadapter.LocalTimeTypeAdapter;
import com.vallelix.api.typeadapter.TimeWindowTypeAdapter;
import com.vallelix.api.typeadapter.UriTypeAdapter;
import com.vallelix.api.typeadapter.ZonedDateTimeTypeAdapter;
import com.vallelix.api.typeadapter.moshi.JavaUriAdapter;
import com.vallelix.api.typeadapter.moshi.MoshiAdapterFactories;
import com.vallelix.api.webservice.ActivationService;
import com.vallelix.api.webservice.ActivityControlService;
import com.vallelix.api.webservice.AnnouncementsService;
import com.vallelix.api.webservice.AppsService;
import com.vallelix.api.webservice.AuthService;
import com.vallelix.api.webservice.ChatService;
import com.vallelix.api.webservice.CustomPageService;
import com.vallelix.api.webservice.EventService;
import com.vallelix.api.webservice.FeaturedService;
import com.vallelix.api.webservice.FileService;
import com.vallelix.api.webservice.FilesService;
import com.vallelix.api.webservice.GroupService;
import com.vallelix.api.webservice.JourneyService;
import com.vallelix.api.webservice.MenuService;
import com.vallelix.api.webservice.MessageService;
import com.vallelix.api.webservice.NewsService;
import com.vallelix.api.webservice.PollService;
import com.vallelix.api.webservice.PostableTypesService;
import com.vallelix.api.webservice.SearchService;
import com.vallelix.api.webservice.SettingsService;
import com.vallelix.api.webservice.VallelixService;
import com.vallelix.api.webservice.VallelixServiceCo;
import com.vallelix.api.webservice.TagService;
import com.vallelix.api.webservice.TaskService;
import com.vallelix.api.webservice.TimelineService;
import com.vallelix.api.webservice.TrackingService;
import com.vallelix.api.webservice.TranslationService;
import com.vallelix.api.webservice.UserService;
import com.vallelix.module.data.model.api.response.MessageResponse;
import com.vallelix.module.data.model.error.ApiError;
import com.vallelix.util.BuildConfigWrapper;
import com.vallelix.util.FileUtils;
import com.vallelix.util.NetworkUtils;
import com.squareup.moshi.Moshi;

import java.net.URI;
import java.time.Instant;
import java.time.LocalTime;
import java.time.ZonedDateTime;
import java.util.concurrent.TimeUnit;

import javax.inject.Singleton;

import dagger.Module;
import dagger.Provides;
import okhttp3.OkHttpClient;

import retrofit2.Retrofit;
import retrofit2.adapter.rxjava3.RxJava3CallAdapterFactory;
import retrofit2.converter.gson.GsonConverterFactory;

@Module
public class NetworkModule {

    /**
     * Static and needs only a Context, so it can run without the object graph. It opens the
     * private preferences file by name and wraps it in a new repository. If the SharedPreferences
     * bound in the graph come from a different file, this method and provideEnvironment read
     * different stores.
     */
    public static Environment getEnvironment(Context context) {
        SharedPreferences preferences = context.getSharedPreferences("VallelixSharedPreferences", Context.MODE_PRIVATE);
        return new EnvironmentRepository(preferences).provideEnvironment();
    }

    /**
     * Unscoped, so every injection asks the repository again. A Retrofit built later uses whatever
     * environment is current at that moment.
     */
    @Provides
    Environment provideEnvironment(EnvironmentRepository environmentRepository) {
        return environmentRepository.provideEnvironment();
    }

    /**
     * Unscoped, so each injection creates a new repository over the same injected
     * SharedPreferences.
     */
    @Provides
    EnvironmentRepository provideEnvironmentRepository(SharedPreferences preferences) {
        return new EnvironmentRepository(preferences);
    }

    @Provides
    @Singleton
    AuthService provideAuthService(OkHttpClient client, Gson gson, Environment environment) {
        // Auth calls go to a separate base URL and have no call adapter, so AuthService methods
        // cannot return Rx types. Retrofit rejects a base URL without a trailing slash by throwing
        // IllegalArgumentException.
        Retrofit retrofit = new Retrofit.Builder().client(client)
                .baseUrl(environment.getAuthBaseUrl())
                .addConverterFactory(GsonConverterFactory.create(gson))
                .build();
        return retrofit.create(AuthService.class);
    }

    @Provides
    @Singleton
    VallelixService provideVallelixService(OkHttpClient client, Gson gson, Environment environment) {
        // Built without the Rx call adapter, so VallelixService methods cannot return Rx types. It
        // still shares the client, and with it the interceptors and timeouts, with every other
        // service.
        Retrofit retrofit = new Retrofit.Builder().client(client)
                .baseUrl(environment.getApiBaseUrl())
                .addConverterFactory(GsonConverterFactory.create(gson))
                .build();
        return retrofit.create(VallelixService.class);
    }

    /**
     * Same setup as VallelixService; kept as its own Retrofit instance so its interface is not
     * bound to the Rx adapter.
     */
    @Provides
    @Singleton
    VallelixServiceCo provideVallelixServiceCo(OkHttpClient client, Gson gson, Environment environment) {
        Retrofit retrofit = new Retrofit.Builder().client(client)
                .baseUrl(environment.getApiBaseUrl())
                .addConverterFactory(GsonConverterFactory.create(gson))
                .build();
        return retrofit.create(VallelixServiceCo.class);
    }

    @Provides
    @Singleton
    Retrofit provideRetrofitRx(OkHttpClient client, Gson gson, Environment environment) {
        // The only Retrofit bound in the graph. Each provider below that takes a Retrofit
        // parameter receives this instance, and its Rx 3 call adapter lets those interfaces return
        // Observable, Single and similar types.
        return new Retrofit.Builder().client(client)
                .baseUrl(environment.getApiBaseUrl())
                .addConverterFactory(GsonConverterFactory.create(gson))
                .addCallAdapterFactory(RxJava3CallAdapterFactory.create()).build();
    }

    @Provides
    @Singleton
    FeaturedService provideFeaturedService(Retrofit retrofit) {
        // create returns a proxy whose methods are parsed and checked on first call, so a bad
        // annotation shows up then, not here.
        return retrofit.create(FeaturedService.class);
    }

    @Provides
    @Singleton
    MessageService provideMessageService(Retrofit retrofit) {
        return retrofit.create(MessageService.class);
    }

    @Provides
    @Singleton
    NewsService provideNewsService(Retrofit retrofit) {
        return retrofit.create(NewsService.class);
    }

    @Provides
    @Singleton
    EventService provideEventService(Retrofit retrofit) {
        return retrofit.create(EventService.class);
    }

    @Provides
    @Singleton
    UserService provideUserService(Retrofit retrofit) {
        return retrofit.create(UserService.class);
    }

    @Provides
    @Singleton
    ActivationService provideActivationService(Retrofit retrofit) {
        return retrofit.create(ActivationService.class);
    }

    @Provides
    @Singleton
    ChatService provideChatService(Retrofit retrofit) {
        return retrofit.create(ChatService.class);
    }

    /**
     * Needs its own Retrofit because the client differs. newBuilder shares the connection pool and
     * dispatcher with the base client and keeps its interceptors, authenticator and 45-second
     * connect timeout. Only the read and write limits change, where 0 means no limit, while other
     * services keep one minute.
     */
    @Provides
    @Singleton
    FileService provideFileService(OkHttpClient client, Gson gson, Environment environment) {
        // No read/write timeouts for file transfers
        client = client.newBuilder().writeTimeout(0, TimeUnit.SECONDS).readTimeout(0, TimeUnit.SECONDS).build();
        return new Retrofit.Builder().client(client)
                .baseUrl(environment.getApiBaseUrl())
                .addConverterFactory(GsonConverterFactory.create(gson))
                .addCallAdapterFactory(RxJava3CallAdapterFactory.create()).build()
                .create(FileService.class);
    }

    @Provides
    @Singleton
    TimelineService provideTimelineService(OkHttpClient client, Gson gson, Environment environment) {
        // A separate Retrofit with the same client, Gson, base URL and Rx adapter as the shared
        // one from provideRetrofitRx.
        Retrofit retrofit = new Retrofit.Builder().client(client)
                .baseUrl(environment.getApiBaseUrl())
                .addConverterFactory(GsonConverterFactory.create(gson))
                .addCallAdapterFactory(RxJava3CallAdapterFactory.create()).build();
        return retrofit.create(TimelineService.class);
    }

    @Provides
    @Singleton
    PollService providePollService(Retrofit retrofit) {
        return retrofit.create(PollService.class);
    }

    @Provides
    @Singleton
    TranslationService provideTranslationService(Retrofit retrofit) {
        return retrofit.create(TranslationService.class);
    }

    @Provides
    @Singleton
    GroupService provideGroupService(Retrofit retrofit) {
        return retrofit.create(GroupService.class);
    }

    @Provides
    @Singleton
    FilesService provideFilesService(Retrofit retrofit) {
        return retrofit.create(FilesService.class);
    }

    @Provides
    @Singleton
    SettingsService provideSettingsService(Retrofit retrofit) {
        return retrofit.create(SettingsService.class);
    }

    @Provides
    @Singleton
    AnnouncementsService provideAnnouncementService(Retrofit retrofit) {
        return retrofit.create(AnnouncementsService.class);
    }

    @Provides
    @Singleton
    TrackingService provideTrackingService(Retrofit retrofit) {
        return retrofit.create(TrackingService.class);
    }

    @Provides
    @Singleton
    ActivityControlService provideActivityControlService(Retrofit retrofit) {
        return retrofit.create(ActivityControlService.class);
    }

    @Provides
    @Singleton
    SearchService provideSearchService(Retrofit retrofit) {
        return retrofit.create(SearchService.class);
    }

    @Provides
    @Singleton
    PostableTypesService providePostableTypesService(Retrofit retrofit) {
        return retrofit.create(PostableTypesService.class);
    }

    @Provides
    @Singleton
    MenuService provideMenuService(Retrofit retrofit) {
        return retrofit.create(MenuService.class);
    }

    @Provides
    @Singleton
    AppsService provideAppsService(Retrofit retrofit) {
        return retrofit.create(AppsService.class);
    }

    @Provides
    @Singleton
    TaskService provideTaskService(Retrofit retrofit) {
        return retrofit.create(TaskService.class);
    }

    @Provides
    @Singleton
    CustomPageService provideCustomPageService(Retrofit retrofit) {
        return retrofit.create(CustomPageService.class);
    }

    @Provides
    @Singleton
    TagService provideTagService(Retrofit retrofit) {
        return retrofit.create(TagService.class);
    }

    @Provides
    @Singleton
    JourneyService provideJourneyService(Retrofit retrofit) {
        return retrofit.create(JourneyService.class);
    }

    @Provides
    @Singleton
    OkHttpClient provideOkHttpClient(DefaultHeaderInterceptor defaultHeaderInterceptor, AuthenticationInterceptor authenticationInterceptor,
                                     LocaleInterceptor localeInterceptor, ResponseInterceptor responseInterceptor,
                                     TokenAuthenticator tokenAuthenticator) {
        // Application interceptors see each request in the order added, from default headers
        // through authentication and locale to the response interceptor, and see the response in
        // reverse. The authenticator handles a 401 inside the client's retry step. The retried
        // request it returns does not pass through these interceptors again, so it must carry its
        // own credentials. The read timeout limits idle time between reads, not the whole call.
        OkHttpClient client = new OkHttpClient.Builder().connectTimeout(45L, TimeUnit.SECONDS)
                .readTimeout(1L, TimeUnit.MINUTES).writeTimeout(1L, TimeUnit.MINUTES)
                .addInterceptor(defaultHeaderInterceptor).addInterceptor(authenticationInterceptor)
                .addInterceptor(localeInterceptor).addInterceptor(responseInterceptor)
                .authenticator(tokenAuthenticator).build();
        return client;
    }

    @Provides
    @Singleton
    Gson provideGson(ErrorCodeTypeAdapter errorCodeTypeAdapter, ZonedDateTimeTypeAdapter zonedDateTimeTypeAdapter,
                     TimeWindowTypeAdapter timeWindowTypeAdapter, LocalTimeTypeAdapter localTimeTypeAdapter, UriTypeAdapter uriTypeAdapter,
                     JavaNetURITypeAdapter javaNetURITypeAdapter, InstantTypeAdapter instantTypeAdapter) {
        // Each adapter applies only where Gson looks up exactly that registered type. The date
        // pattern affects java.util.Date values only, since the java.time types here have their
        // own adapters. IDENTITY keeps JSON names equal to field names. Complex map key
        // serialization writes a map as an array of key/value pairs when its keys serialize to
        // objects or arrays.
        return new GsonBuilder().enableComplexMapKeySerialization()
                .setFieldNamingPolicy(FieldNamingPolicy.IDENTITY)
                .setDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZZZZZ")
                .registerTypeAdapter(ApiError.Code.class, errorCodeTypeAdapter)
                .registerTypeAdapter(ZonedDateTime.class, zonedDateTimeTypeAdapter)
                .registerTypeAdapter(MessageResponse.TimeWindow.class, timeWindowTypeAdapter)
                .registerTypeAdapter(LocalTime.class, localTimeTypeAdapter)
                .registerTypeAdapter(Uri.class, uriTypeAdapter)
                .registerTypeAdapter(URI.class, javaNetURITypeAdapter)
                .registerTypeAdapter(Instant.class, instantTypeAdapter)
                .create();
    }

    @Provides
    @Singleton
    com.squareup.moshi.Moshi provideMoshi(MoshiAdapterFactories moshiAdapterFactories) {
        // Moshi consults added adapters in the order added and before its built-ins, so these win
        // for the types they claim. Gson and Moshi are configured separately, so an adapter
        // registered with one has no effect on the other.
        return new com.squareup.moshi.Moshi.Builder()
                .add(moshiAdapterFactories.getMenuItemModelFactory())
                .add(moshiAdapterFactories.getUrlTypeFactory())
                .add(new JavaUriAdapter())
                .build();
    }

    @Provides
    @Singleton
    NetworkUtils provideNetworkUtils(Context context, BuildConfigWrapper buildConfigWrapper) {
        // Singleton, so every caller shares one instance built from the graph's Context and
        // build-config wrapper.
        return new NetworkUtils(context, buildConfigWrapper);
    }

    @Provides
    @Singleton
    FileUtils provideFileUtils() {
        return new FileUtils();
    }
}
