/*
 * Holds the rules for recognising the app's own local calendar and for matching event rows to it
 * before they are changed or removed. A calendar counts as owned when its account, local type,
 * access level and name all fit the package. Ownership then feeds the calendar chooser, the
 * empty-package allowance and the cleanup checks. Marker and bound rows are compared by id,
 * calendar, key and package, and calendarRowMatch builds the selection used to address a single
 * row. Package writes are best-effort: failures go to a callback instead of being thrown.
 */
package com.talnolin.app.calendar

import android.provider.CalendarContract
import java.util.concurrent.CancellationException

private const val LEGACY_CALENDAR_ACCOUNT = "TalnoLin"
const val LUVOW_CALENDAR_ACCOUNT = "Luvow"

/**
 * An empty package is tolerated only when the calendar is the stored current one, is owned by this
 * package, and the key uses the app's own scheme.
 */
fun allowEmptyCalendarPackage(
    account: CalendarAccount?,
    calendar: Long,
    currentId: Long?,
    key: String,
    packageName: String
): Boolean =
    account != null &&
        calendar > 0 &&
        currentId == calendar &&
        account.id == calendar &&
        ownsLuvowCalendar(account, packageName) &&
        key.startsWith("talnolin://")

/**
 * Matches a live row with a positive id that carries the key on the given calendar; an empty
 * package counts only when that is allowed.
 */
fun sameCalendarMarker(
    row: CalendarMarkerRow,
    packageName: String,
    key: String,
    calendar: Long,
    allowEmptyPackage: Boolean = false
): Boolean =
    row.id > 0 &&
        row.key == key &&
        row.calendar == calendar &&
        row.deleted == 0 &&
        (
            row.packageName == packageName ||
                (allowEmptyPackage && row.packageName.isNullOrEmpty())
            )

/**
 * Sorting by id gives callers a stable order with the lowest id first.
 */
fun matchingCalendarMarkers(
    rows: List<CalendarMarkerRow>,
    packageName: String,
    key: String,
    calendar: Long,
    allowEmptyPackage: Boolean = false
): List<CalendarMarkerRow> =
    rows
        .filter { sameCalendarMarker(it, packageName, key, calendar, allowEmptyPackage) }
        .sortedBy { it.id }

/**
 * True only for a different live match, so a null row or the retained row itself is never deleted.
 */
fun shouldDeleteMarkerDuplicate(
    current: CalendarMarkerRow?,
    retainedId: Long,
    packageName: String,
    key: String,
    calendar: Long,
    allowEmptyPackage: Boolean
): Boolean =
    current != null &&
        current.id != retainedId &&
        sameCalendarMarker(current, packageName, key, calendar, allowEmptyPackage)

fun markerIdentityFallbackLogMessage(): String =
    "marker identity falls back to uri+calendar+id (projection empty)"

fun calendarMarkerDifference(actual: String?, expected: String): String {
    // Example: "ab" against "abc" finds no difference within 2 chars, so the index is 2 and
    // actualChar is null.
    val sharedLength = minOf(actual?.length ?: 0, expected.length)
    // -1 when both are equal; the shared length when one is a prefix of the other.
    val index = (0 until sharedLength).firstOrNull { actual?.get(it) != expected[it] }
        ?: if (actual == expected) -1 else sharedLength
    // A null actual reports length -1, and a char code is null when the index is -1 or past that
    // string's end.
    return "actualLength=${actual?.length ?: -1} expectedLength=${expected.length} " +
        "equal=${actual == expected} firstDifferenceUtf16=$index " +
        "actualChar=${actual?.getOrNull(index)?.code} " +
        "expectedChar=${expected.getOrNull(index)?.code}"
}

fun validCalendarBinding(
    bound: List<CalendarRow>,
    actual: CalendarRow?,
    calendar: Long,
    markerReliable: Boolean
): Boolean {
    // Exactly one bound row is required, since zero or several make the binding invalid; the key
    // comparison is skipped when markers are unreliable.
    val row = bound.singleOrNull() ?: return false
    return actual != null &&
        row.calendar == calendar &&
        actual.id == row.id &&
        actual.calendar == calendar &&
        (!markerReliable || actual.key == row.key)
}

fun calendarRecoveryAction(candidates: List<TalnoLinCalendarCandidate>): CalendarRecoveryAction =
    when {
        candidates.isEmpty() -> CalendarRecoveryAction.CREATE
        // Claim only when exactly one candidate holds markers; otherwise the user has to select.
        candidates.count { it.markerCount > 0 } == 1 -> CalendarRecoveryAction.CLAIM
        else -> CalendarRecoveryAction.SELECT
    }

fun calendarRowMatch(
    customColumns: Boolean,
    packageName: String,
    row: CalendarRow,
    allowEmptyPackage: Boolean = false,
    onFallback: () -> Unit = {}
): CalendarRowMatch =
    if (!customColumns) {
        // Without custom columns the row is matched by id alone.
        CalendarRowMatch(
            "_id = ? AND deleted = 0",
            arrayOf(row.id.toString())
        )
    } else {
        // A custom-column match needs a key, and a blank one throws.
        require(row.key.isNotBlank())
        // This path drops the package condition, so it is limited to the app's own key scheme and
        // reported through onFallback.
        if (allowEmptyPackage) {
            require(row.key.startsWith("talnolin://"))
            onFallback()
            CalendarRowMatch(
                "_id = ? AND calendar_id = ? AND customAppUri = ? AND deleted = 0",
                arrayOf(row.id.toString(), row.calendar.toString(), row.key)
            )
        } else {
            CalendarRowMatch(
                "_id = ? AND calendar_id = ? AND customAppPackage = ? AND customAppUri = ? " +
                    "AND deleted = 0",
                arrayOf(row.id.toString(), row.calendar.toString(), packageName, row.key)
            )
        }
    }

/**
 * Example: with package a.b, "a.b.pets" belongs, while "a.b." and "a.b.x.y" do not.
 */
fun calendarNameBelongsToPackage(name: String, packageName: String): Boolean {
    val prefix = "$packageName."
    if (!name.startsWith(prefix)) return false
    val suffix = name.substring(prefix.length)
    return suffix.isNotEmpty() && '.' !in suffix
}

/**
 * Only the legacy local account with owner access qualifies, and only for one fixed package name.
 */
fun canRenameLegacyCalendar(calendar: CalendarAccount, packageName: String): Boolean =
    packageName == "com.luvow.app" &&
        calendar.account == LEGACY_CALENDAR_ACCOUNT &&
        calendar.accountType == CalendarContract.ACCOUNT_TYPE_LOCAL &&
        calendar.access == CalendarContract.Calendars.CAL_ACCESS_OWNER &&
        calendarNameBelongsToPackage(calendar.name, packageName)

/**
 * The current account needs contributor access or higher, a lower bar than the owner access asked
 * of the legacy account.
 */
fun ownsLuvowCalendar(calendar: CalendarAccount, packageName: String): Boolean =
    canRenameLegacyCalendar(calendar, packageName) ||
        (
        calendar.account == LUVOW_CALENDAR_ACCOUNT &&
            calendar.accountType == CalendarContract.ACCOUNT_TYPE_LOCAL &&
            calendar.access >= CalendarContract.Calendars.CAL_ACCESS_CONTRIBUTOR &&
            calendarNameBelongsToPackage(calendar.name, packageName)
        )

fun chooseTalnoLinCalendar(
    calendars: List<CalendarAccount>,
    packageName: String,
    storedId: Long?
): CalendarAccount? {
    val owned = calendars.filter { ownsLuvowCalendar(it, packageName) }
    // A stored id wins when it names an owned calendar; otherwise a calendar is returned only when
    // exactly one is owned, else null.
    return owned.firstOrNull { storedId != null && it.id == storedId } ?: owned.singleOrNull()
}

fun chooseTalnoLinCalendarForCleanup(
    calendars: List<CalendarAccount>,
    storedId: Long?,
    bindings: List<Long>
): CalendarAccount? {
    // Unlike the chooser above, no ownership check applies here, so a stored id matching any
    // passed calendar wins.
    calendars.firstOrNull { storedId != null && it.id == storedId }?.let { return it }
    // Otherwise the calendar holding the most bindings wins, lowest id on ties.
    val votes = bindings.groupingBy { it }.eachCount()
    // Example: bindings [7, 7, 3] give calendar 7 two votes and calendar 3 one, so 7 is chosen;
    // with no bindings the lowest id wins.
    return calendars.sortedWith(compareByDescending<CalendarAccount> { votes[it.id] ?: 0 }.thenBy { it.id })
        .firstOrNull()
}

/**
 * The current calendar is never cleaned, and a null current id blocks all cleanup; only a local
 * current-account calendar with no events qualifies.
 */
fun canCleanEmptyCalendar(calendar: EmptyTalnoLinCalendar, currentId: Long?): Boolean =
    currentId != null &&
        calendar.id > 0 &&
        calendar.id != currentId &&
        calendar.account == LUVOW_CALENDAR_ACCOUNT &&
        calendar.accountType == CalendarContract.ACCOUNT_TYPE_LOCAL &&
        calendar.eventCount == 0

/**
 * A missing target only drops the binding, while deletion needs both a proven binding and a
 * matching marker.
 */
fun removeCandidateDecision(
    targetExists: Boolean,
    bindingProven: Boolean,
    markerMatches: Boolean
): RemoveCandidateDecision =
    when {
        !targetExists -> RemoveCandidateDecision.DROP_MISSING_BINDING
        bindingProven && markerMatches -> RemoveCandidateDecision.DELETE
        else -> RemoveCandidateDecision.REJECT
    }

fun removeDeletedCount(decisions: Collection<RemoveCandidateDecision>): Int =
    decisions.count { it == RemoveCandidateDecision.DELETE }

/**
 * Only a row-count failure on a target that no longer exists is rebuilt by a fresh insert;
 * everything else is rethrown.
 */
fun upsertRecovery(targetAlive: Boolean, exceptionIsRowCount: Boolean): UpsertRecovery =
    if (exceptionIsRowCount && !targetAlive) UpsertRecovery.REBUILD_INSERT else UpsertRecovery.RETHROW

fun writeCalendarPackageBestEffort(
    packageName: String,
    writeAndRead: () -> String?,
    onUnavailable: (persistedPackage: String?, failure: Exception?) -> Unit
): Boolean {
    val persisted = try {
        writeAndRead()
    } catch (cancelled: CancellationException) {
        throw cancelled
    } catch (failure: Exception) {
        onUnavailable(null, failure)
        return false
    }
    // Success means the value read back equals the package name; a different or null value is
    // reported with no exception.
    return if (persisted == packageName) {
        true
    } else {
        onUnavailable(persisted, null)
        false
    }
}
