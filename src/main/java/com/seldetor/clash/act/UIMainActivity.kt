package com.seldetor.clash.act

import androidx.appcompat.app.AppCompatActivity

/**
 * Only started by this code; its screen is not part of it.
 */
class UIMainActivity : AppCompatActivity()
