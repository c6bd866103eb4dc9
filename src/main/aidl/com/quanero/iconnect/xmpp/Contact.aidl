package com.quanero.iconnect.xmpp;

parcelable Contact;
