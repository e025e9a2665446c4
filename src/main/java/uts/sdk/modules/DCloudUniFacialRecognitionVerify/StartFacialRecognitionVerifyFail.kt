package uts.sdk.modules.DCloudUniFacialRecognitionVerify

/* *
 * 开始人脸认证失败回调的参数
 */
open class StartFacialRecognitionVerifyFail (
  /** 错误码 */
  open var errCode: Number,
  /** 错误主题信息 通过此来区分具体错误类型 */
  open var errSubject: String,
  /** 错误信息 */
  open var errMsg: String,
  /** 错误的原始错误信息 */
  open var cause: Any? = null
)
