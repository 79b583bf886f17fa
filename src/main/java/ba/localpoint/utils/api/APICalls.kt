/*
 * Declares the Retrofit HTTP calls the app makes, each returning a Call<String> whose response
 * body comes back as raw text for the caller to parse. No method holds a fixed path: every one
 * takes its full target through @Url, so the URL is built elsewhere. GET methods only fetch that
 * URL, while the @FormUrlEncoded POST methods send their @Field values as a form body. A returned
 * Call does nothing until it is executed or enqueued, and each Call can run only once.
 */
package ba.localpoint.utils.api

import java.util.HashMap

import retrofit2.Call
import retrofit2.http.Field
import retrofit2.http.FormUrlEncoded
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Url

interface APICalls {
    /**
     * Marked operator so it can be called with index syntax, as api[url], to fetch any URL as
     * text.
     */
    @GET
    operator fun get(@Url url: String): Call<String>

    @FormUrlEncoded
    @POST
    fun getArticles(
        @Url endpoint: String,
        @Field("from") from: Int,
        @Field("user") user: String
    ): Call<String>

    @FormUrlEncoded
    @POST
    fun getArticle(@Url endpoint: String, @Field("a") id: String, @Field("user") user: String): Call<String>

    /**
     * Unlike getArticle, this sends no article id field, only the user, so which article is meant
     * can only come from the endpoint URL.
     */
    @FormUrlEncoded
    @POST
    fun getArticleV2(@Url endpoint: String, @Field("user") user: String): Call<String>

    @FormUrlEncoded
    @POST
    fun login(
        @Url endpoint: String,
        @Field("email") email: String,
        @Field("password") password: String
    ): Call<String>

    @FormUrlEncoded
    @POST
    fun refreshLoginWithEmail(
        @Url endpoint: String,
        @Field("email") email: String
    ): Call<String>

    /**
     * Differs from refreshLoginWithEmail only in the form field it sends, userID instead of email.
     */
    @FormUrlEncoded
    @POST
    fun refreshLoginWithID(
        @Url endpoint: String,
        @Field("userID") userID: String
    ): Call<String>

    @FormUrlEncoded
    @POST
    fun register(
        @Url endpoint: String,
        @Field("email") email: String,
        @Field("first_name") first_name: String,
        @Field("last_name") last_name: String,
        @Field("phone") phone: String,
        @Field("city") city: String,
        @Field("address") address: String,
        @Field("zip") zip: String,
        @Field("password") password: String
    ): Call<String>

    @GET
    fun getEditions(@Url url: String): Call<String>

    @GET
    fun getFrames(@Url url: String): Call<String>

    @FormUrlEncoded
    @POST
    fun getComments(@Url endpoint: String, @Field("id") articleId: String, @Field("user") user: String): Call<String>

    @FormUrlEncoded
    @POST
    fun postComment(
        @Url endpoint: String,
        @Field("id") articleId: String,
        @Field("comment") comment: String,
        @Field("user") user: String,
        @Field("first_name") first_name: String,
        @Field("last_name") last_name: String,
        @Field("email") email: String
    ): Call<String>

    /**
     * The Boolean appOnly goes into the form as the text true or false.
     */
    @FormUrlEncoded
    @POST
    fun registerSubscription(
        @Url endpoint: String,
        @Field("purchaseToken") purchaseToken: String,
        @Field("orderId") orderId: String,
        @Field("signature") signature: String,
        @Field("originalJson") originalJson: String,
        @Field("appOnly") appOnly: Boolean,
        @Field("user") user: String
    ): Call<String>

    @FormUrlEncoded
    @POST
    fun registerDigitalAccess(
        @Url endpoint: String,
        @Field("email") email: String,
        @Field("password") password: String,
        @Field("abo_nr") aboNr: String,
        @Field("name") name: String
    ): Call<String>


    @GET
    fun getAdData(@Url url: String): Call<String>

    @GET
    fun getAdFrames(@Url url: String): Call<String>

    @GET
    fun getConfig(
        @Url url: String
    ): Call<String>

    @GET
    fun getAdRotator(@Url url: String): Call<String>

    /**
     * sysInfo is a whole map sent as one form field, so the server receives whatever text the map
     * is converted to.
     */
    @FormUrlEncoded
    @POST
    fun postSupportRequest(@Url endpoint: String, @Field("reqMessage") reqMessage:String, @Field("sysInfo") sysInfo:HashMap<String,Any>, @Field("reqType") reqType:String, @Field("email") email:String): Call<String>

    @FormUrlEncoded
    @POST
    fun postErrorSupportRequest(@Url endpoint: String, @Field("reqMessage") reqMessage:String, @Field("sysInfo") sysInfo:HashMap<String,Any>, @Field("reqType") reqType:String, @Field("email") email:String): Call<String>

    @GET
    fun getGallery(@Url url: String): Call<String>

    @GET
    fun getGalleries(@Url url: String): Call<String>


    @FormUrlEncoded
    @POST
    fun getDrawer(@Url endpoint: String, @Field("user") user: String): Call<String>

}
