/*
 * Supplies Gson with the generic type List<LoopObject>, so a saved loop list can be deserialized.
 */
package com.valtenia.valtenia

import com.google.gson.reflect.TypeToken

class LoopObjectListType : TypeToken<List<LoopObject>>()
