/*
 * Builds at most four CompanionTip cards from summary counts. With no pets it returns only the
 * welcome card. Otherwise it adds care, vaccine, health-record, family, expense and anniversary
 * tips in that order. The later fallback tips are checked against the current size, and take(4)
 * keeps the first four.
 */
package com.talnolin.app.data

fun companionTips(
    petCount: Int = 0,
    memberCount: Int = 0,
    companionDays: Int = 0,
    healthRecordCount: Int = 0,
    pendingCare: Int = 0,
    upcomingCare: Int = 0,
    overdueCare: Int = 0,
    pendingVaccine: Int = 0,
    todayReminders: Int = 0,
    petsWithoutWeight: Int = 0,
    topExpenseCategory: String = ""
): List<CompanionTip> = buildList {
    if (petCount == 0) {
        add(
            CompanionTip(
                tone = "welcome",
                icon = "paw",
                title = "从第一只毛孩子开始",
                detail = "创建一个宠物档案，就能记录疫苗、驱虫、体重和每一笔花费，家人也能一起看到。"
            )
        )
        return@buildList
    }

    if (overdueCare > 0) {
        add(CompanionTip("care", "bell", if (overdueCare == 1) "有一项照护提醒已到时间" else "有 $overdueCare 项照护提醒已到时间", "打开提醒看看具体安排，完成后记得回来标记一下。"))
    }
    if (pendingCare > 0) {
        add(CompanionTip("care", "bell", if (pendingCare == 1) "今天有一项照护在等你" else "今天有 $pendingCare 项照护在等你", "一次完成一件就好，忙不过来时也可以邀请家人一起分担。"))
    }
    if (upcomingCare > 0) {
        add(CompanionTip("info", "calendar", "未来 7 天有 $upcomingCare 项照护安排", "提前看一眼时间，把能顺路完成的小事安排在一起会更轻松。"))
    }
    // The vaccine tip only appears when neither the pending nor the upcoming care tip was added,
    // so it never crowds them.
    if (pendingVaccine > 0 && pendingCare == 0 && upcomingCare == 0) {
        add(CompanionTip("info", "shield", if (pendingVaccine == 1) "有一项疫苗安排待确认" else "有 $pendingVaccine 项疫苗安排待确认", "查看提醒并与家人核对时间，具体接种安排请以专业兽医建议为准。"))
    }

    if (healthRecordCount == 0) {
        add(CompanionTip("welcome", "file-text", "从一条健康记录开始建立档案", "体重、疫苗或一次普通检查都可以，先留下一个容易回看的起点。"))
    } else if (petsWithoutWeight > 0) {
        add(CompanionTip("info", "scale", if (petsWithoutWeight == 1) "有一只宠物还没有体重基线" else "有 $petsWithoutWeight 只宠物还没有体重基线", "记录一次当前体重，之后的趋势会更容易看懂；这里只做记录整理，不提供诊断。"))
    }

    if (memberCount > 1) {
        add(CompanionTip("warm", "users", "$memberCount 位家人正在一起照顾毛孩子", "照护任务和记录会同步给家人，彼此搭把手，陪伴会更从容。"))
    }

    // A blank or whitespace-only category adds nothing; otherwise the trimmed name goes into the
    // title.
    topExpenseCategory.trim().takeIf { it.isNotEmpty() }?.let {
        add(
            CompanionTip(
                tone = "info",
                icon = "receipt",
                title = "本月主要花费在「$it」",
                detail = "这是根据近期账本记录做的本地归类，只帮助回顾开销，不构成财务建议。"
            )
        )
    }

    // A milestone counts during the first week after it is reached.
    val milestoneDays = listOf(3650, 1825, 1095, 730, 365, 100, 30)
    // Milestones are tried largest first. For example, 368 days matches 365 (368 < 372), giving
    // "一起走过 1 年啦", while 372 days matches nothing.
    milestoneDays.firstOrNull { companionDays >= it && companionDays < it + 7 }?.let { day ->
        val label = if (day >= 365) "一起走过 ${day / 365} 年啦" else "一起走过 $day 天啦"
        add(CompanionTip("warm", "heart", label, "时间把日常变成了共同记忆，选一张照片或写一句话留作纪念吧。"))
    } ?: run {
        // The plain day count is shown only when no milestone matched, the count is positive, and
        // fewer than three tips exist.
        if (companionDays > 0 && size < 3) add(CompanionTip("warm", "heart", "已经一起走过 $companionDays 天", "每一次喂食、散步和梳毛，都是陪伴的证据。"))
    }

    // A free day earns this tip only when fewer than three tips are already queued.
    if (todayReminders == 0 && size < 3) {
        add(CompanionTip("warm", "sparkles", "今天没有待办，陪它玩一会儿也很好", "照护记录都收好了，留一点时间给散步、梳毛或安静陪伴。"))
    }

    // This guarantees the list is never empty once a pet exists.
    if (isEmpty()) add(CompanionTip("warm", "heart", "你们一直在认真照顾彼此", "近期的照护记录已经收好，继续按自己的节奏陪伴就很好。"))
}.take(4)
