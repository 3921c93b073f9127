package com.torvalin.djngelaburlangit;
// SKELETON: to be written for real
enum PlaylistStatus { EXPANDED, SAVED, ERROR_EXPANDING }
