/*
 * Shows the password-reset layout and nothing more; it sets no listeners and uses no view model.
 */
package com.seldetor.clash.act

import android.os.Bundle

import androidx.appcompat.app.AppCompatActivity

import com.seldetor.clash.R

class ResetPwdActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_reset_pwd)
    }
}
