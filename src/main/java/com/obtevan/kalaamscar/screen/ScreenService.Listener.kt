package com.obtevan.kalaamscar.screen

interface Listener
