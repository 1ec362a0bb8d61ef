package unnamed

import java.net.URLEncoder
import java.time.Instant
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.ZoneId
import java.time.temporal.ChronoUnit

/** Dates of the license clock (epoch milliseconds, local time zone) and whole days between them. */
object DateDiff {
    @JvmStatic
    fun toDateTime(millis: Long): LocalDateTime = LocalDateTime.ofInstant(Instant.ofEpochMilli(millis), ZoneId.systemDefault())

    @JvmStatic
    fun toDate(millis: Long): LocalDate = toDateTime(millis).toLocalDate()

    /** Whole days from [from] to [to]; negative when [to] lies before [from]. */
    @JvmStatic
    fun daysBetween(from: LocalDateTime, to: LocalDateTime): Long = ChronoUnit.DAYS.between(from, to)

    @JvmStatic
    fun daysBetween(from: LocalDate, to: LocalDate): Long = ChronoUnit.DAYS.between(from, to)
}

/** The address of a license's renewal page: a license id gives its page, an address stays as it is. */
object RenewalUrl {
    @JvmStatic
    fun getInstance(): RenewalUrl = this

    @JvmStatic
    fun format(licenseIdOrUrl: String?): String {
        val text = licenseIdOrUrl.orEmpty()
        if (text.startsWith("http://") || text.startsWith("https://")) return text
        return ProductInfo.siteUrl() + "renew.html?license=" + URLEncoder.encode(text, Charsets.UTF_8)
    }
}
