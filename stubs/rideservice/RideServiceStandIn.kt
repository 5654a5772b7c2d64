// Stand-in for the ride-service API server, which manages riders and commands their bikes and
// can't be had here. An in-memory HTTP server (JDK com.sun.net.httpserver + Gson) on 127.0.0.1 that
// serves only the endpoints VyberApiService calls; every answer is computed from the request and
// the stand-in's state. Errors take Laravel's shape; a missing or unknown token gives 401.
package rideservice

import com.google.gson.Gson
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.math.BigInteger
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.text.SimpleDateFormat
import java.util.Base64
import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import java.util.UUID

class RideServiceStandIn {

    class Rider(val id: Int, var firstName: String, var middleName: String, var lastName: String, var email: String) {
        var password: String? = null
        var resetToken: String? = null
        var phone = ""
        var address = ""
        var zipcode = ""
        var city = ""
        var genderId = 1
        var birthdate: String? = null
        var iban: String? = null
        var ibanName: String? = null
        var wantsPush = true
        var imagePath: String? = null
        var deviceToken = ""
        val createdAt: Date = Date()
    }

    class Model(val id: Int, val name: String, val defaultSubscription: Int?)

    class Link(val rider: Rider, val owner: Boolean, val invited: Boolean)

    class Subscription(val id: Int, val typeId: Int, val start: Date, val end: Date, val insuranceNumber: String?, val answers: List<Map<String, String>>) {
        var requested: String? = null
    }

    class Bike(val id: Int, val bin: String, val loraId: Int, val model: Model) {
        var mileage = "1234.9"
        var batteryPercentage = "45"
        var killed = false
        var antiTheft = false
        var movementDetected = false
        var subscription: Subscription? = null
        val links = mutableListOf<Link>()
        var maintenanceDistance: Int? = 1500
        var maintenanceDate: Date = daysFromNow(60)
        var latitude = 52.0907
        var longitude = 5.1214
        var locationUpdatedAt: Date? = daysFromNow(-1)
        val dailyKilometers = mutableListOf(12)
        val createdAt: Date = daysFromNow(-400)
    }

    companion object {
        const val BASIC = 1
        const val ALL_INCLUSIVE = 2
        val subscriptionNames = mapOf(BASIC to "Connected Ride® Basic", ALL_INCLUSIVE to "Connected Ride® All Inclusive")
        val subscriptionYears = mapOf(BASIC to 1, ALL_INCLUSIVE to 3)
        val prices = mapOf(BASIC to 4.95, ALL_INCLUSIVE to 12.5)

        fun daysFromNow(days: Int): Date = Calendar.getInstance().apply { add(Calendar.DATE, days) }.time
    }

    private val gson = Gson()
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
    private var nextId = 1
    val riders = mutableListOf<Rider>()
    private val tokens = mutableMapOf<String, Rider>()
    val bikes: List<Bike>
    val documents = mapOf(
        "privacy-policy" to "Privacybeleid: wij bewaren uw gegevens alleen zolang uw account bestaat.",
        "terms-and-conditions" to "Algemene voorwaarden: Connected Ride® geldt voor de fiets waaraan het abonnement is gekoppeld.",
        "warranty-provisions" to "Garantiebepalingen: op frame en motor geldt twee jaar garantie vanaf de aankoopdatum."
    )

    /** The reset and invitation links that were "mailed", newest last. */
    val mails = mutableListOf<String>()

    /** The request paths with their query strings, as a server log keeps them, newest last. */
    val requests = mutableListOf<String>()

    init {
        val city = Model(1, "Stadsfiets", null)
        val tourer = Model(2, "Tourer Basic", BASIC)
        val speed = Model(3, "Speed All-In", ALL_INCLUSIVE)
        bikes = listOf(Bike(101, "1001", 5001, city), Bike(102, "1002", 5002, tourer), Bike(103, "1003", 5003, speed), Bike(104, "1004", 0, city))
        server.createContext("/") { exchange -> synchronized(this) { handle(exchange) } }
    }

    val baseUrl: String get() = "http://127.0.0.1:${server.address.port}/"

    fun start() = server.start()

    fun stop() = server.stop(0)

    fun bike(bin: String) = bikes.first { it.bin == bin }

    fun rider(email: String) = riders.first { it.email == email }

    /** A rider as the register and reset flow leaves one; returns an access token for it. */
    fun addRider(email: String, password: String, firstName: String = "Sanne", lastName: String = "de Vries"): String {
        val rider = Rider(nextId++, firstName, "", lastName, email)
        rider.password = password
        riders.add(rider)
        return UUID.randomUUID().toString().also { tokens[it] = rider }
    }

    fun link(bin: String, email: String, owner: Boolean = true, invited: Boolean = false) {
        bike(bin).links.add(Link(rider(email), owner, invited))
    }

    fun subscribe(bin: String, typeId: Int) {
        val bike = bike(bin)
        bike.subscription = newSubscription(bike, typeId, emptyList())
    }

    private class Reply(val code: Int, val body: Any?) : Exception()

    private class Request(val exchange: HttpExchange, val params: Map<String, String>, val json: Map<*, *>?) {
        operator fun get(name: String) = params[name] ?: ""
    }

    private fun fail(field: String, text: String): Nothing =
        throw Reply(422, mapOf("message" to text, "errors" to mapOf(field to listOf(text))))

    private fun handle(exchange: HttpExchange) {
        requests.add(exchange.requestURI.toString())
        val (code, body) = try {
            200 to route(exchange.requestMethod, exchange.requestURI.path, read(exchange))
        } catch (reply: Reply) {
            reply.code to reply.body
        }
        val bytes = gson.toJson(body).toByteArray()
        exchange.responseHeaders.add("Content-Type", "application/json")
        exchange.sendResponseHeaders(code, bytes.size.toLong())
        exchange.responseBody.use { it.write(bytes) }
    }

    private fun read(exchange: HttpExchange): Request {
        val params = mutableMapOf<String, String>()
        exchange.requestURI.rawQuery?.let { params.putAll(form(it)) }
        val body = exchange.requestBody.readBytes().toString(Charsets.UTF_8)
        val type = exchange.requestHeaders.getFirst("Content-Type") ?: ""
        var json: Map<*, *>? = null
        when {
            type.startsWith("application/x-www-form-urlencoded") -> params.putAll(form(body))
            type.startsWith("multipart/form-data") -> params.putAll(multipart(body, type.substringAfter("boundary=")))
            type.startsWith("application/json") -> json = gson.fromJson(body, Map::class.java)
        }
        return Request(exchange, params, json)
    }

    private fun form(text: String) = text.split("&").filter { it.isNotEmpty() }.associate {
        URLDecoder.decode(it.substringBefore("="), "UTF-8") to URLDecoder.decode(it.substringAfter("=", ""), "UTF-8")
    }

    // Each part's value is taken as it is sent, as a form server does; a JSON string keeps its quotes.
    private fun multipart(body: String, boundary: String) = body.split("--$boundary").mapNotNull { part ->
        val headers = part.substringBefore("\r\n\r\n")
        val name = Regex("name=\"([^\"]*)\"").find(headers)?.groupValues?.get(1) ?: return@mapNotNull null
        name to part.substringAfter("\r\n\r\n").removeSuffix("\r\n")
    }.toMap()

    private fun rider(request: Request): Rider {
        val header = request.exchange.requestHeaders.getFirst("Authorization") ?: ""
        return tokens[header.removePrefix("Bearer ")] ?: throw Reply(401, mapOf("message" to "Unauthenticated."))
    }

    private fun route(method: String, path: String, request: Request): Any? {
        val bikeCall = Regex("/api/bikes/(\\d+)(/.*)?").matchEntire(path)
        if (bikeCall != null && path != "/api/bikes/qr-code" && path != "/api/bikes/attach") {
            val rider = rider(request)
            val bike = bikes.firstOrNull { b -> b.id.toString() == bikeCall.groupValues[1] && b.links.any { it.rider == rider } }
                ?: throw Reply(404, mapOf("message" to "Fiets niet gevonden."))
            return bikeRoute(method, bikeCall.groupValues[2], request, rider, bike)
        }
        return when ("$method $path") {
            "POST /api/auth/register" -> register(request)
            "POST /api/auth/login" -> login(request)
            "POST /api/auth/request-reset-password" -> {
                val rider = riders.firstOrNull { it.email == request["email"] } ?: fail("email", "Er is geen account met dit e-mailadres.")
                mailResetLink(rider)
                mapOf("message" to "De link is verstuurd.")
            }
            "POST /api/auth/reset-password" -> {
                val rider = riders.firstOrNull { it.email == request["email"] && it.resetToken != null && it.resetToken == request["token"] }
                    ?: fail("token", "Deze link is ongeldig of verlopen.")
                rider.password = checkedPassword(request)
                rider.resetToken = null
                mapOf("message" to "Wachtwoord is ingesteld.")
            }
            "POST /api/auth/replace-password" -> {
                rider(request).password = checkedPassword(request)
                mapOf("message" to "Wachtwoord is gewijzigd.")
            }
            "GET /api/profile/show", "GET /api/profile/edit" -> user(rider(request), null, true)
            "POST /api/profile/store" -> storeProfile(rider(request), request)
            "POST /api/profile/iban" -> {
                val rider = rider(request)
                if (!validIban(request["iban"])) fail("iban", "Het IBAN is ongeldig.")
                if (request["ibanName"].isBlank()) fail("ibanName", "De naam van de rekeninghouder is verplicht.")
                rider.iban = request["iban"].replace(" ", "").uppercase()
                rider.ibanName = request["ibanName"]
                user(rider, null, true)
            }
            "POST /api/profile/profileImage" -> {
                val rider = rider(request)
                val image = try {
                    Base64.getMimeDecoder().decode(request.json?.get("base64") as? String ?: "")
                } catch (e: IllegalArgumentException) {
                    null
                }
                if (image == null || image.isEmpty()) fail("base64", "De foto kon niet worden gelezen.")
                rider.imagePath = "/storage/profile/${rider.id}-${image.contentHashCode().toUInt()}.jpg"
                user(rider, null, true)
            }
            "GET /api/bikes/qr-code" -> bikeJson(catalogue(rider(request), request["bin"]))
            "POST /api/bikes/attach" -> attach(rider(request), catalogue(rider(request), request["bin"]))
            "POST /api/subscriptions/edit" -> {
                val rider = rider(request)
                val bike = bikes.firstOrNull { b -> b.id.toString() == request["bike"] && b.links.any { it.rider == rider && it.owner } }
                    ?: fail("bike", "Alleen de eigenaar kan het abonnement wijzigen.")
                val subscription = bike.subscription ?: fail("bike", "Deze fiets heeft geen abonnement.")
                if (request["type"] !in listOf("change", "cancel")) fail("type", "Onbekend verzoek.")
                subscription.requested = request["type"]
                mapOf("results" to "Verzoek '${request["type"]}' ontvangen voor ${bike.bin}")
            }
            else -> otherRoute(method, path, request)
        }
    }

    private fun otherRoute(method: String, path: String, request: Request): Any? {
        val document = Regex("/api/document/(.+)").matchEntire(path)?.groupValues?.get(1)
        if (method == "GET" && document != null) {
            rider(request)
            return mapOf("text" to (documents[document] ?: throw Reply(404, mapOf("message" to "Onbekend document."))))
        }
        val priceType = Regex("/api/subscriptions/price/(\\d+)").matchEntire(path)?.groupValues?.get(1)?.toInt()
        if (method == "GET" && priceType != null) {
            rider(request)
            return mapOf("price" to (prices[priceType] ?: throw Reply(404, mapOf("message" to "Onbekend abonnement."))))
        }
        throw Reply(404, mapOf("message" to "Not found: $method $path"))
    }

    private fun bikeRoute(method: String, action: String, request: Request, rider: Rider, bike: Bike): Any? {
        val isOwner = bike.links.any { it.rider == rider && it.owner }
        return when ("$method $action") {
            "GET " -> bikeJson(bike)
            "GET /reset-movement" -> bikeJson(bike.apply { movementDetected = false })
            "GET /enable-kill-mode" -> {
                bike.killed = true
                mapOf("results" to "Fiets ${bike.bin} is uitgeschakeld")
            }
            "GET /enable-anti-theft-protection", "GET /disable-anti-theft-protection" -> {
                bike.antiTheft = action.startsWith("/enable")
                mapOf("results" to "ok", "anti_theft_enabled" to bike.antiTheft)
            }
            "POST /invite-user" -> {
                if (!isOwner) fail("email", "Alleen de eigenaar kan gebruikers uitnodigen.")
                val email = request.json?.get("email") as? String ?: ""
                if (!email.contains("@")) fail("email", "Vul een geldig e-mailadres in.")
                if (bike.links.any { it.rider.email == email }) fail("email", "Deze gebruiker heeft al toegang.")
                val invited = riders.firstOrNull { it.email == email } ?: Rider(nextId++, "", "", "", email).also {
                    riders.add(it)
                    mailResetLink(it)
                }
                bike.links.add(Link(invited, owner = false, invited = true))
                bike.links.map { user(it.rider, it, false) }
            }
            "GET /disconnect" -> {
                if (isOwner) bike.links.clear() else bike.links.removeAll { it.rider == rider }
                if (isOwner) bike.subscription = null
                mapOf("results" to "Fiets ${bike.bin} is losgekoppeld")
            }
            "POST /subscription/attach" -> {
                val typeId = request["subscription_type_id"].toIntOrNull() ?: 0
                if (typeId !in canUpgrade(bike)) fail("subscription_type_id", "Dit abonnement is niet beschikbaar voor deze fiets.")
                @Suppress("UNCHECKED_CAST")
                val answers = request.json?.get("insurerDataForm") as? List<Map<String, String>> ?: emptyList()
                if (typeId == ALL_INCLUSIVE && answers.isEmpty()) fail("insurerDataForm", "Het formulier van de verzekeraar ontbreekt.")
                newSubscription(bike, typeId, answers).also { bike.subscription = it }.let { subscriptionJson(it) }
            }
            else -> {
                val userId = Regex("GET /disconnect/(\\d+)").matchEntire("$method $action")?.groupValues?.get(1)
                    ?: throw Reply(404, mapOf("message" to "Not found"))
                if (!isOwner) fail("user", "Alleen de eigenaar kan gebruikers verwijderen.")
                if (!bike.links.removeAll { it.rider.id.toString() == userId && !it.owner }) fail("user", "Deze gebruiker hoort niet bij de fiets.")
                mapOf("results" to "Gebruiker is verwijderd")
            }
        }
    }

    private fun register(request: Request): Any {
        val email = request["email"].trim()
        if (!email.contains("@")) fail("email", "Vul een geldig e-mailadres in.")
        if (riders.any { it.email == email }) fail("email", "Dit e-mailadres is al in gebruik.")
        val rider = Rider(nextId++, request["firstName"], request["middleName"], request["lastName"], email)
        riders.add(rider)
        mailResetLink(rider)
        return mapOf("user" to user(rider, null, false), "reset_password_type" to "email")
    }

    private fun login(request: Request): Any {
        val rider = riders.firstOrNull { it.email == request["email"] && it.password != null && it.password == request["password"] }
            ?: fail("email", "Deze combinatie van e-mailadres en wachtwoord is onjuist.")
        rider.deviceToken = request["token"]
        val token = UUID.randomUUID().toString()
        tokens[token] = rider
        return mapOf(
            "user" to user(rider, null, false), "access_token" to token, "token_type" to "Bearer",
            "expires_at" to timestamp(daysFromNow(365)), "bikes" to ridersBikes(rider)
        )
    }

    private fun checkedPassword(request: Request): String {
        val password = request["password"]
        if (password.length < 8) fail("password", "Het wachtwoord moet minstens 8 tekens hebben.")
        if (password != request["password_confirmation"]) fail("password", "De wachtwoorden komen niet overeen.")
        return password
    }

    fun mailResetLink(rider: Rider): String {
        rider.resetToken = UUID.randomUUID().toString().replace("-", "")
        val link = "https://api.ride-service.example/password/reset?token=${rider.resetToken}&email=${rider.email}"
        mails.add(link)
        println("[ride-service stand-in] mail to ${rider.email}: $link")
        return link
    }

    private fun storeProfile(rider: Rider, request: Request): Any {
        if (!request["email"].contains("@")) fail("email", "Vul een geldig e-mailadres in.")
        if (riders.any { it != rider && it.email == request["email"] }) fail("email", "Dit e-mailadres is al in gebruik.")
        if (request["first_name"].isBlank()) fail("first_name", "De voornaam is verplicht.")
        if (request["last_name"].isBlank()) fail("last_name", "De achternaam is verplicht.")
        val birthdate = request["birthdate"].takeIf { it.isNotEmpty() }?.let {
            val format = SimpleDateFormat("dd-MM-yyyy", Locale.ROOT).apply { isLenient = false }
            try {
                SimpleDateFormat("yyyy-MM-dd", Locale.ROOT).format(format.parse(it))
            } catch (e: java.text.ParseException) {
                fail("birthdate", "De geboortedatum is ongeldig.")
            }
        }
        rider.email = request["email"]
        rider.firstName = request["first_name"]
        rider.middleName = request["middle_name"]
        rider.lastName = request["last_name"]
        rider.phone = request["phonenumber"]
        rider.genderId = request["gender_id"].toIntOrNull() ?: rider.genderId
        rider.address = request["address"]
        rider.zipcode = request["zipcode"]
        rider.city = request["city"]
        rider.wantsPush = request["wants_pushnotification"] == "1"
        rider.birthdate = birthdate ?: rider.birthdate
        // The profile screen sends empty payment fields; only given ones replace the stored ones.
        if (request["iban"].isNotEmpty()) {
            if (!validIban(request["iban"])) fail("iban", "Het IBAN is ongeldig.")
            rider.iban = request["iban"].replace(" ", "").uppercase()
        }
        if (request["ibanName"].isNotEmpty()) rider.ibanName = request["ibanName"]
        return mapOf("message" to "Uw gegevens zijn opgeslagen.")
    }

    // ISO 13616: the country code and check digits move to the end, letters become numbers, and
    // the whole number modulo 97 must be 1.
    private fun validIban(text: String): Boolean {
        val iban = text.replace(" ", "").uppercase()
        if (!Regex("[A-Z]{2}[0-9]{2}[A-Z0-9]{11,30}").matches(iban)) return false
        val digits = (iban.substring(4) + iban.substring(0, 4)).map { if (it.isLetter()) (it - 'A' + 10).toString() else it.toString() }.joinToString("")
        return BigInteger(digits).mod(BigInteger.valueOf(97)) == BigInteger.ONE
    }

    private fun catalogue(rider: Rider, bin: String): Bike {
        if (bin.isBlank()) fail("bin", "Vul een fietsnummer in.")
        val bike = bikes.firstOrNull { it.bin == bin.trim() } ?: fail("bin", "Dit fietsnummer is onbekend.")
        if (bike.links.any { it.owner && it.rider != rider } && bike.links.none { it.rider == rider }) {
            fail("bin", "Deze fiets is al gekoppeld aan een ander account.")
        }
        return bike
    }

    private fun attach(rider: Rider, bike: Bike): Any {
        if (bike.links.none { it.rider == rider }) bike.links.add(Link(rider, owner = bike.links.none { it.owner }, invited = false))
        return bikeJson(bike)
    }

    private fun ridersBikes(rider: Rider) = bikes.filter { b -> b.links.any { it.rider == rider } }.map { bikeJson(it) }

    private fun canUpgrade(bike: Bike) = when (bike.subscription?.typeId) {
        null -> listOf(BASIC, ALL_INCLUSIVE)
        BASIC -> listOf(ALL_INCLUSIVE)
        else -> emptyList()
    }

    private fun newSubscription(bike: Bike, typeId: Int, answers: List<Map<String, String>>): Subscription {
        val start = Date()
        val end = Calendar.getInstance().apply { add(Calendar.YEAR, subscriptionYears.getValue(typeId)) }.time
        val insuranceNumber = if (typeId == ALL_INCLUSIVE) "CR-%06d".format(bike.id * 1000 + nextId) else null
        return Subscription(nextId++, typeId, start, end, insuranceNumber, answers)
    }

    private fun timestamp(date: Date) =
        SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSSSS'Z'", Locale.ROOT).apply { timeZone = TimeZone.getTimeZone("UTC") }.format(date)

    private fun day(date: Date) = SimpleDateFormat("yyyy-MM-dd", Locale.ROOT).format(date)

    private fun user(rider: Rider, link: Link?, withBikes: Boolean): Map<String, Any?> = mapOf(
        "id" to rider.id, "first_name" to rider.firstName, "middle_name" to rider.middleName, "last_name" to rider.lastName,
        "email" to rider.email, "username" to rider.email, "gender" to (if (rider.genderId == 2) "vrouw" else "man"),
        "gender_id" to rider.genderId, "email_verified_at" to timestamp(rider.createdAt), "zipcode" to rider.zipcode,
        "city" to rider.city, "country_id" to 1, "mobilenumber" to rider.phone, "phonenumber" to rider.phone,
        "updated_at" to timestamp(Date()), "created_at" to timestamp(rider.createdAt), "profile_image_url" to (rider.imagePath ?: ""),
        "profile_image_path" to rider.imagePath, "iban" to rider.iban, "address" to rider.address,
        "wants_pushnotifications" to rider.wantsPush, "birthdate" to rider.birthdate, "iban_name" to rider.ibanName,
        "pivot" to link?.let { mapOf("user_id" to rider.id, "is_owner" to it.owner, "is_invited" to it.invited) },
        "bikes" to if (withBikes) ridersBikes(rider) else emptyList()
    )

    private fun subscriptionJson(subscription: Subscription) = mapOf(
        "id" to subscription.id, "subscription_type_id" to subscription.typeId,
        "start_at" to timestamp(subscription.start), "end_at" to timestamp(subscription.end),
        "subscription_type" to mapOf("id" to subscription.typeId, "name" to subscriptionNames[subscription.typeId]),
        "insurance_number" to subscription.insuranceNumber
    )

    private fun bikeJson(bike: Bike): Map<String, Any?> {
        val created = timestamp(bike.createdAt)
        val model = bike.model
        return mapOf(
            "id" to bike.id, "battery_id" to bike.id, "engine_id" to bike.id, "model_id" to model.id, "manufacturer_id" to 1,
            "lora_id" to bike.loraId, "bin" to bike.bin, "created_at" to created, "updated_at" to timestamp(Date()),
            "engine" to mapOf("id" to bike.id, "manufacturer_id" to 1, "serial_number" to "EN-${bike.bin}", "model" to "Middenmotor 250W", "capacity" to 250),
            "batteries" to listOf(mapOf("id" to bike.id, "serial_number" to "BA-${bike.bin}", "battery_type_id" to 1,
                "battery_type" to mapOf("id" to 1, "manufacturer_id" to 1, "model" to "Accu 500Wh", "capacity" to 13.4, "cell_type" to "Li-ion"))),
            "model" to mapOf("id" to model.id, "name" to model.name, "image_url" to "/storage/models/${model.id}.png",
                "default_subscription_duration_years" to model.defaultSubscription?.let { subscriptionYears[it] },
                "default_subscription_type" to model.defaultSubscription?.let { mapOf("id" to it, "name" to subscriptionNames[it]) }),
            "manufacturer" to mapOf("id" to 1, "name" to "Stadswiel", "created_at" to created, "updated_at" to created),
            "mileage" to bike.mileage, "is_killed" to bike.killed, "anti_theft_enabled" to bike.antiTheft,
            "movement_detected" to bike.movementDetected, "battery_percentage" to bike.batteryPercentage,
            "currentSubscription" to bike.subscription?.let { subscriptionJson(it) },
            "users" to bike.links.map { user(it.rider, it, false) },
            "maintenance_threshold" to bike.maintenanceDistance?.let { mapOf("distance" to it, "date" to day(bike.maintenanceDate)) },
            "latestLocation" to mapOf("latitude" to bike.latitude, "longitude" to bike.longitude, "updated_at" to (bike.locationUpdatedAt?.let { timestamp(it) } ?: "")),
            "dailyMileages" to bike.dailyKilometers.map { mapOf("starting_mileage" to bike.mileage.toDouble() - it, "kilometers" to it, "date" to timestamp(daysFromNow(-1))) },
            "can_upgrade" to canUpgrade(bike), "insurance_number" to bike.subscription?.insuranceNumber
        )
    }
}
