/*
 * Declares the backend's HTTP endpoints as a Retrofit interface and builds a client for it. Each
 * method maps to one endpoint: Retrofit turns its annotations into a request, and the RxJava2 call
 * adapter returns a cold Observable, so nothing is sent until the caller subscribes. Bodies and
 * replies go through Gson, except RequestBody parts, which are sent as built. Callers get an
 * instance from create, which also adds a LoadingFragment to the given activity unless told not
 * to. Callers then pass the full Authorization header value into each authenticated call.
 */
package com.quadedex.connectedride.networking

import androidx.appcompat.app.AppCompatActivity

import com.quadedex.connectedride.fragments.components.LoadingFragment
import com.quadedex.connectedride.helpers.FragmentManagerProvider
import com.quadedex.connectedride.models.BikeAntiTheftResponse
import com.quadedex.connectedride.models.BikeScanResponse
import com.quadedex.connectedride.models.InsurerDataForm
import com.quadedex.connectedride.models.InviteUserData
import com.quadedex.connectedride.models.LongText
import com.quadedex.connectedride.models.PriceResponse
import com.quadedex.connectedride.models.ProfileImageData
import com.quadedex.connectedride.models.ProfileSavedResponse
import com.quadedex.connectedride.models.RegisterNewUserResponse
import com.quadedex.connectedride.models.SigninUserResponse
import com.quadedex.connectedride.models.StatusResponse
import com.quadedex.connectedride.models.Subscription
import com.quadedex.connectedride.models.UserExtendedResponse

import io.reactivex.Observable

import okhttp3.RequestBody

import retrofit2.Response
import retrofit2.Retrofit
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory
import retrofit2.converter.gson.GsonConverterFactory
import retrofit2.http.Body
import retrofit2.http.Field
import retrofit2.http.FormUrlEncoded
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.Headers
import retrofit2.http.Multipart
import retrofit2.http.POST
import retrofit2.http.Part
import retrofit2.http.Path
import retrofit2.http.Query

/**
 * A method typed Observable<T> emits the parsed body and errors with HttpException on a non-2xx
 * status. Those typed Observable<Response<...>> emit the response for every status and error only
 * on I/O or conversion failures.
 */
interface VyberApiService {

    @FormUrlEncoded
    @Headers("Accept: application/json")
    @POST("/api/auth/register")
    fun registerEmail(@Field("firstName") firstName: String,
    @Field("middleName") middleName: String,
    @Field("lastName") lastName: String,
    @Field("email") email: String
    ): Observable<RegisterNewUserResponse>


    /**
     * All five values go into the form body unchanged, so the caller decides what type, device_id
     * and token contain.
     */
    @FormUrlEncoded
    @Headers("Accept: application/json")
    @POST("/api/auth/login")
    fun loginWithEmail(@Field("email") email: String,
                       @Field("password") password: String,
                       @Field("type") type: String,
                       @Field("device_id") device_id: String,
                       @Field("token") token: String
    ): Observable<SigninUserResponse>

    /**
     * A POST whose only data is the bin query parameter, so the value travels in the URL and no
     * body is declared.
     */
    @Headers("Accept: application/json")
    @POST("/api/bikes/attach")
    fun attachBike(
        @Query("bin") bin: String,
        @Header("Authorization") authHeader: String
    ): Observable<BikeScanResponse>


    /**
     * Same response type as attachBike, but read with a GET, with bin again in the query string.
     */
    @GET("/api/bikes/qr-code")
    @Headers("Accept: application/json")
    fun qrCode(        @Query("bin") bin: String,
                       @Header("Authorization") authHeader: String): Observable<BikeScanResponse>

    /**
     * bikeId fills the {bike} segment in decimal: 42 gives /api/bikes/42/reset-movement.
     */
    @GET("/api/bikes/{bike}/reset-movement")
    @Headers("Accept: application/json")
    fun resetMovementDetected(@Path("bike") bikeId: Int,
                              @Header("Authorization") authHeader: String): Observable<BikeScanResponse>


    /**
     * Wrapped in Response so the caller can check the status code itself. Gson fills the body from
     * a JSON array, and the body is null when the status is not 2xx.
     */
    @GET("/api/bikes")
    @Headers("Accept: application/json")
    fun bikes(@Header("Authorization") authHeader: String): Observable<Response<Array<BikeScanResponse>>>

    @GET("/api/bikes/{bike}")
    @Headers("Accept: application/json")
    fun bike(@Path("bike") bikeId: Int,
             @Header("Authorization") authHeader: String): Observable<BikeScanResponse>

    /**
     * Gson serializes InviteUserData as the JSON request body, and the reply is read as a JSON
     * array of users.
     */
    @Headers("Accept: application/json")
    @POST("/api/bikes/{bike}/invite-user")
    fun inviteUserByEmail(
        @Path("bike") bikeId: Int,
        @Body inviteUserData: InviteUserData,
        @Header("Authorization") authHeader: String
    ): Observable<List<UserExtendedResponse>>


    @GET("/api/bikes/{bike}/enable-kill-mode")
    @Headers("Accept: application/json")
    fun enableKillMode(
        @Path("bike") bikeId: Int,
        @Header("Authorization") authHeader: String
    ): Observable<StatusResponse>

    /**
     * Enable and disable share their path shape and both parse into BikeAntiTheftResponse, so one
     * handler can read either reply.
     */
    @GET("/api/bikes/{bike}/disable-anti-theft-protection")
    @Headers("Accept: application/json")
    fun disableAntiTheftProtection(
        @Path("bike") bikeId: Int,
        @Header("Authorization") authHeader: String
    ): Observable<BikeAntiTheftResponse>

    @GET("/api/bikes/{bike}/enable-anti-theft-protection")
    @Headers("Accept: application/json")
    fun enableAntiTheftProtection(
        @Path("bike") bikeId: Int,
        @Header("Authorization") authHeader: String
    ): Observable<BikeAntiTheftResponse>

    /**
     * Two Int path values fill {bike} and {user}. Response<Any> lets success be judged by status
     * alone, and Gson reads any body into generic maps or lists.
     */
    @GET("/api/bikes/{bike}/disconnect/{user}")
    @Headers("Accept: application/json")
    fun disconnectUser(
        @Path("bike") bikeId: Int,
        @Path("user") userId: Int,
        @Header("Authorization") authHeader: String
    ): Observable<Response<Any>>


    /**
     * Same prefix as disconnectUser without the user segment. Unlike it, this returns a parsed
     * StatusResponse and errors on a non-2xx status.
     */
    @GET("/api/bikes/{bike}/disconnect")
    @Headers("Accept: application/json")
    fun disconnect(
        @Path("bike") bikeId: Int,
        @Header("Authorization") authHeader: String
    ): Observable<StatusResponse>


    /**
     * The three document endpoints differ only in path, and each parses into LongText.
     */
    @GET("/api/document/warranty-provisions")
    @Headers("Accept: application/json")
    fun warrantyProvisions(
        @Header("Authorization") authHeader: String
    ): Observable<LongText>

    @GET("/api/document/privacy-policy")
    @Headers("Accept: application/json")
    fun privacyPolicy(
        @Header("Authorization") authHeader: String
    ): Observable<LongText>

    @GET("/api/document/terms-and-conditions")
    @Headers("Accept: application/json")
    fun termsAndConditions(
        @Header("Authorization") authHeader: String
    ): Observable<LongText>

    @GET("/api/profile/show")
    @Headers("Accept: application/json")
    fun showProfile(
        @Header("Authorization") authHeader: String
    ): Observable<UserExtendedResponse>

    /**
     * Both IBAN values are query parameters, so they appear in the request URL rather than in a
     * body.
     */
    @POST("/api/profile/iban")
    @Headers("Accept: application/json")
    fun updateIBAN(
        @Query("iban") iban: String,
        @Query("ibanName") ibanName: String,
        @Header("Authorization") authHeader: String
    ): Observable<UserExtendedResponse>

    /**
     * Only the email is sent. Response<Any> means the outcome is read from the status code, not
     * from an error.
     */
    @FormUrlEncoded
    @POST("/api/auth/request-reset-password")
    @Headers("Accept: application/json")
    fun forgotPasswordEmail(
        @Field("email") email: String
    ): Observable<Response<Any>>

    /**
     * Shares its path with resetPasswordUsername. The two differ only in whether the account is
     * named by an email or a username field.
     */
    @FormUrlEncoded
    @POST("/api/auth/reset-password")
    @Headers("Accept: application/json")
    fun resetPasswordEmail(
        @Field("email") email: String,
        @Field("token") resetToken: String,
        @Field("password") password: String,
        @Field("password_confirmation") passwordConfirmation: String
    ): Observable<Any>

    /**
     * Observable<Any> errors on a non-2xx status, so a rejected token or mismatched confirmation
     * arrives in onError.
     */
    @FormUrlEncoded
    @POST("/api/auth/reset-password")
    @Headers("Accept: application/json")
    fun resetPasswordUsername(
        @Field("username") username: String,
        @Field("token") resetToken: String,
        @Field("password") password: String,
        @Field("password_confirmation") passwordConfirmation: String
    ): Observable<Any>

    /**
     * The new password and its confirmation go in a form body, so they stay out of the URL.
     */
    @FormUrlEncoded
    @Headers("Accept: application/json")
    @POST("/api/auth/replace-password")
    fun replacePassword(
        @Field("password") password: String,
        @Field("password_confirmation") passwordConfirmation: String,
        @Header("Authorization") authHeader: String
    ): Observable<Any>

    /**
     * Mixes three kinds of input: bikeId in the path, the subscription type id as a query
     * parameter, and InsurerDataForm as a Gson JSON body.
     */
    @Headers("Accept: application/json")
    @POST("/api/bikes/{bike}/subscription/attach")
    fun addSubscription(
        @Path("bike") bikeId: Int,
        @Query("subscription_type_id") subscription_type_id: Int,
        @Body insurerDataForm: InsurerDataForm,
        @Header("Authorization") authHeader: String
    ): Observable<Subscription>


    /**
     * Multipart with a prebuilt text part and an Int part. The type is a RequestBody, so it is sent
     * as plain text without the quotes the Gson converter would add; the Int goes through Gson.
     */
    @Multipart
    @Headers("Accept: application/json")
    @POST("/api/subscriptions/edit")
    fun editSubscription(
        @Header("Authorization") authHeader: String,
        @Part("type") type: RequestBody,
        @Part("bike") bikeId: Int
    ): Observable<StatusResponse>

    /**
     * subscriptionType is an Int written into the path, for example 3 gives
     * /api/subscriptions/price/3.
     */
    @GET("/api/subscriptions/price/{subscriptionType}")
    @Headers("Accept: application/json")
    fun getPrice(
        @Path("subscriptionType") subscriptionType: Int,
        @Header("Authorization") authHeader: String
    ): Observable<PriceResponse>


    /**
     * Every field is a RequestBody, so the caller picks each part's media type and content and
     * none passes through Gson. Only the token is a header.
     */
    @Multipart
    @Headers("Accept: application/json")
    @POST("/api/profile/store")
    fun saveProfile(
        @Part("email") email: RequestBody,
        @Part("first_name") firstName: RequestBody,
        @Part("middle_name") middleName: RequestBody,
        @Part("last_name") lastName: RequestBody,
        @Part("phonenumber") phoneNumber: RequestBody,
        @Part("gender_id") gender: RequestBody,
        @Part("address") address: RequestBody,
        @Part("zipcode") zipCode: RequestBody,
        @Part("city") city: RequestBody,
        @Part("wants_pushnotification") wantsPushNotifications: RequestBody,
        @Part("birthdate") birthDate: RequestBody,
        @Part("iban") iban: RequestBody,
        @Part("ibanName") ibanName: RequestBody,
        @Header("Authorization") authHeader: String
    ): Observable<ProfileSavedResponse>

    /**
     * Same response type as showProfile, reached through a different path.
     */
    @GET("/api/profile/edit")
    @Headers("Accept: application/json")
    fun editProfile(
        @Header("Authorization") authHeader: String
    ): Observable<UserExtendedResponse>

    /**
     * Unlike saveProfile, this sends a Gson JSON body built from ProfileImageData.
     */
    @Headers("Accept: application/json")
    @POST("/api/profile/profileImage")
    fun updateProfileImage(
        @Body profileImageData : ProfileImageData,
        @Header("Authorization") authHeader: String
    ): Observable<UserExtendedResponse>



    companion object {
        // Runs and tests point the app at another server through this system property.
        const val BASE_URL_PROPERTY = "connectedride.api.base"

        // Each call builds a new Retrofit instance and reads the system property at that moment,
        // so setting it later affects only later calls. Retrofit's baseUrl throws
        // IllegalArgumentException unless the value ends with a slash.
        fun create(activity: AppCompatActivity, showLoadingFragment: Boolean = true): VyberApiService {
            // Endpoint paths start with a slash, so Retrofit resolves them against the host root
            // and drops any path in the base. A base ending in /v2/ still sends /api/bikes, not
            // /v2/api/bikes.
            val retrofit = Retrofit.Builder()
                .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                .addConverterFactory(GsonConverterFactory.create())
                .baseUrl(System.getProperty(BASE_URL_PROPERTY, "https://api.ride-service.example/"))
                .build()

            // The fragment is added before any request runs, because the returned Observables are
            // cold. Pass false to skip adding it.
            if (showLoadingFragment) {
                FragmentManagerProvider.addFragment(
                    activity, LoadingFragment()
                )
            }

            // Retrofit returns a proxy implementing the interface. A method with invalid
            // annotations fails when that method is first called, not here.
            return retrofit.create(VyberApiService::class.java)
        }
    }
}
