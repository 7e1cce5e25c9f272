package com.vallelix.api.webservice

/** Retrofit service of the backend API (built in NetworkModule); it declares the endpoints the app calls. */
interface AnnouncementsService
