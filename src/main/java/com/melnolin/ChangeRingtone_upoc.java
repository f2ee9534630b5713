/*
 * Inherits all launcher behaviour from ChangeRingtone without changing it.
 */
package com.melnolin;

import net.velvafen.j2me.ChangeRingtone;

public class ChangeRingtone_upoc extends ChangeRingtone {
}
