package com.talnolin.app.calendar
