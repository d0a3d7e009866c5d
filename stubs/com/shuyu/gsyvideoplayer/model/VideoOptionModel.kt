// Replacement for GSYVideoPlayer (not served here): one decoder option (category, name, value).
package com.shuyu.gsyvideoplayer.model

class VideoOptionModel(val category: Int, val name: String, val valueInt: Int)
