package uts.sdk.modules.DCloudUniFacialRecognitionVerify

/* *
 * 开始人脸认证的参数
 */
open class StartFacialRecognitionVerifyOptions (
  var certifyId: String,
  /** 进度条颜色，16进制颜色值，eg:#ffffff */
  var progressBarColor: String? = null,
  /** 屏幕方向 portrait:竖屏；landscape:横屏。 */
  var screenOrientation: String? = null,
  /** 认证成功回调 */
  var success: ((res: StartFacialRecognitionVerifySuccess) -> Unit)? = null,
  /** 认证失败回调 */
  var fail: ((err: StartFacialRecognitionVerifyFail) -> Unit)? = null,
  /** 认证完成回调 */
  var complete: ((any: Any) -> Unit)? = null
)
