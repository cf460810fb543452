// Stand-in for androidx.credentials' HiddenActivity: the activity Play services flows run in.
package androidx.credentials.playservices

class HiddenActivity : android.app.Activity()
