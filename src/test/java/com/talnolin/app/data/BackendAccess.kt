package com.talnolin.app.data

import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.util.concurrent.atomic.AtomicInteger
import javax.imageio.ImageIO

internal const val PASSWORD = "abc12345"

private val accounts = AtomicInteger()

// The stand-in backend lives as long as the test JVM, so every account gets a phone of its own.
internal fun newPhone(): String = "139%08d".format(accounts.incrementAndGet())

internal suspend fun TalnoLinApi.registerNew(nickname: String = "测试用户"): String =
    newPhone().also { register(it, PASSWORD, nickname, "") }

internal fun png(width: Int, height: Int): ByteArray =
    ByteArrayOutputStream().also { ImageIO.write(BufferedImage(width, height, BufferedImage.TYPE_INT_RGB), "png", it) }.toByteArray()
