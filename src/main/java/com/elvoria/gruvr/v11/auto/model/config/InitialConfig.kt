/*
 * Nested JSON shape of the station config, keeping only the logos, the Android default stream URL
 * and the station name; gruvr_app_icon alone may be null.
 */
package com.elvoria.gruvr.v11.auto.model.config

data class InitialConfig(val configs: Configs)

data class Configs(val images: Images, val gruvr: Gruvr, val custom_text: CustomText)

data class Images(val logos: Logos)

data class Logos(val gruvr: String, val gruvr_app_icon: String?)

data class Gruvr(val native: Native)

data class Native(val default_stream_url: DefaultStreamUrl)

data class DefaultStreamUrl(val android: String)

data class CustomText(val names: Names)

data class Names(val station: String)
