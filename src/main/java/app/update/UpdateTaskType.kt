/*
 * Declares five constants, whose ordinals follow the order shown.
 */
package app.update

enum class UpdateTaskType {
  COPY_ASSET,
  LOCAL_RESOURCE_COPY,
  REFRESH_UPDATE,
  WEBSQUARE_ENGINE_UPDATE,
  CUSTOM_UPDATE,;
}
