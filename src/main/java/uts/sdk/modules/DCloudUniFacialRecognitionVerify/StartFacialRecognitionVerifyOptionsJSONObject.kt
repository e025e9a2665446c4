/*
 * Carries the face-verification start options as a UTSJSONObject subclass, holding the success,
 * fail and complete callbacks as UTSCallback values.
 */
package uts.sdk.modules.DCloudUniFacialRecognitionVerify

import io.dcloud.uts.UTSCallback
import io.dcloud.uts.UTSJSONObject

open class StartFacialRecognitionVerifyOptionsJSONObject : UTSJSONObject ()  {
  /**
   * Reading this before it is assigned throws UninitializedPropertyAccessException, while every
   * other field starts as null.
   */
  open lateinit var certifyId: String
  open var progressBarColor: String? = null
  open var screenOrientation: String? = null
  open var success: UTSCallback? = null
  open var fail: UTSCallback? = null
  open var complete: UTSCallback? = null
}
