/*
 * Pairs each agreement with its title and content string resource ids.
 */
package com.renlalio.baselibrary.ui

import com.renlalio.baselibrary.R

enum class AgreementType(val title: Int, val content: Int) {
    // 服务协议
    fuwu(R.string.agreement_fuwu_title, R.string.agreement_fuwu_content),
}
