package com.talnolin.app

import com.talnolin.app.data.CareMember

/**
 * Any exception thrown by the call becomes a failed Result instead of propagating.
 */
suspend fun CareModel.membersResult(): Result<List<CareMember>> = runCatching { api.careMembers() }
