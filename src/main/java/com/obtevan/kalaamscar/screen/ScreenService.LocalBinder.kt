package com.obtevan.kalaamscar.screen

import android.os.Binder

class LocalBinder(val service: ScreenService) : Binder()
