package com.lanlera.videocompress.base

/** A BaseActivity whose screens restyle their system bars themselves (setupSystemBars). */
open class BaseThemeActivity : BaseActivity()
