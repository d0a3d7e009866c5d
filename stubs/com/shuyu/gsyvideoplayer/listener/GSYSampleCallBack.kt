// Replacement for GSYVideoPlayer (not served here): a callback that hears nothing until overridden.
package com.shuyu.gsyvideoplayer.listener

open class GSYSampleCallBack : VideoAllCallBack
