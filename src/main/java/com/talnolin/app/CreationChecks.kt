/*
 * Decides what happens to an active creation flow when the route leaves its form: it goes back to
 * the form when creationReturnedToOrigin accepts the route, and otherwise finishes; the care kind
 * passes its saved flag and also reloads today's care.
 */
package com.talnolin.app

import com.talnolin.app.ui.CreationFlow
import com.talnolin.app.ui.creationFormRoute
import com.talnolin.app.ui.creationReturnedToOrigin

suspend fun checkNonCareCreationLeft(
  creation: CreationFlow,
  model: HomeModel
) {
  val item = creation.item
  // The care kind is left to checkCareCreationLeft, which passes the real saved flag instead of
  // false.
  if (creation.active && item != null && item != "care" && model.route != creationFormRoute(item)) {
    if (
      creationReturnedToOrigin(
        kind = item,
        origin = creation.origin,
        route = model.route,
        careSaved = false
      )
    ) creation.backForm { if (item == "food") model.food.finishCreation() }
    else creation.finish()
  }
}

suspend fun checkCareCreationLeft(
  creation: CreationFlow,
  model: HomeModel
) {
  if (
    creation.item == "care" &&
    creationReturnedToOrigin(
      kind = "care",
      origin = creation.origin,
      route = model.route,
      careSaved = model.care.creationSavedEvent
    )
  )
    creation.backForm {
      model.care.finishCreation()
      model.reloadTodayCare()
    }
}
