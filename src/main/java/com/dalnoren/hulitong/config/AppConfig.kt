/*
 * Holds fixed app settings: addresses of the agreement, privacy, about and business pages,
 * publisher details, and the splash countdown length. All values are compile-time constants, so
 * changing one means rebuilding.
 */
package com.dalnoren.hulitong.config

object AppConfig {

    /** 服务协议网页地址 */
    const val USER_AGREEMENT_URL = "https://api.publisher.example/agreement/sDSYxCmmC94/user"

    /** 隐私政策网页地址 */
    const val PRIVACY_POLICY_URL = "https://api.publisher.example/agreement/sDSYxCmmC94/privacy"

    /** 关于我们网页地址 */
    const val ABOUT_US_URL = "https://api.publisher.example/about"

    /** 商务合作网页地址 */
    const val BUSINESS_COOPERATION_URL = "https://api.publisher.example/business"

    /** 开发者/运营主体名称 */
    const val PUBLISHER_NAME = "示例发布主体"

    /** 联系邮箱（无则留空） */
    const val CONTACT_EMAIL = ""

    /** ICP 备案号（无则留空） */
    const val ICP_NUMBER = ""

    /** 开屏默认倒计时秒数 */
    const val SPLASH_COUNTDOWN_SECONDS = 3

}
