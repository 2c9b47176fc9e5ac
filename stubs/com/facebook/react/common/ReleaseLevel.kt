// Stand-in for React Native's host program: only the members this app calls.
package com.facebook.react.common

enum class ReleaseLevel { EXPERIMENTAL, CANARY, STABLE }
