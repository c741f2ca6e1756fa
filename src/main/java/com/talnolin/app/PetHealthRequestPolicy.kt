/*
 * Accepts a health response only for the shown pet, on "detail", with the active token.
 */
package com.talnolin.app

fun isActivePetHealthRequest(
    requestPetId: String,
    currentPetId: String,
    currentRoute: String,
    requestToken: Int,
    activeToken: Int
) = requestPetId == currentPetId && currentRoute == "detail" && requestToken == activeToken
