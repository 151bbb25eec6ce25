// Stand-in for the UI kit's string resources (com.taldavex.ui.resources), which no registry serves: the texts
// are held here in plain English.
package com.taldavex.ui.resources

class StringResource(val key: String, val text: String)

object Res {
    object string
}

val Res.string.self_permission_camera_title: StringResource
    get() = StringResource("self_permission_camera_title", "Camera access")
val Res.string.self_permission_camera_message: StringResource
    get() = StringResource("self_permission_camera_message", "Allow the camera so that we can take your picture.")
val Res.string.self_permission_notification_title: StringResource
    get() = StringResource("self_permission_notification_title", "Notifications")
val Res.string.self_permission_notification_message: StringResource
    get() = StringResource("self_permission_notification_message", "Allow notifications so that you hear about new messages.")
val Res.string.self_restore_not_found: StringResource
    get() = StringResource("self_restore_not_found", "No backup was found for this account.")
val Res.string.self_button_try_again: StringResource
    get() = StringResource("self_button_try_again", "Try again")
val Res.string.self_button_cancel: StringResource
    get() = StringResource("self_button_cancel", "Cancel")
