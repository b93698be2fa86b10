/*
 * Draws one leg of an offer as a padded column: a small label, a bold name, an optional address,
 * an optional note and an optional highlighted money line, then a row of action buttons. The
 * Navigate button runs the caller's onNav lambda. Call and WhatsApp pass the given phone, and
 * waText for WhatsApp, to methods on MainActivity.
 */
package com.minelix.careuh

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
fun ColumnScope.OfferLeg(label: String, name: String, address: String, extra: String?, money: Pair<String, Color>?, onNav: () -> Unit, phone: String?, activity: MainActivity, waText: String) = Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
    Text(label, fontSize = 12.sp, color = Muted, fontWeight = FontWeight.ExtraBold, letterSpacing = 1.sp)
    Text(name, fontSize = 17.sp, fontWeight = FontWeight.Bold)
    // A blank or whitespace-only address is skipped, so it leaves no empty line.
    if (address.isNotBlank()) Text(address, fontSize = 14.sp)
    if (extra != null) Text(extra, fontSize = 13.sp, color = Muted)
    // The background follows the text colour: exactly Orange gives OrangeSoft, and any other
    // colour gives GreenSoft.
    if (money != null) Text(money.first, color = money.second, fontWeight = FontWeight.Bold, modifier = Modifier.fillMaxWidth().background(if (money.second == Orange) OrangeSoft else GreenSoft, RoundedCornerShape(8.dp)).padding(8.dp))
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
        // weight(1f) makes Navigate take the width left over beside the contact buttons, or the
        // whole row when there is no phone.
        Button(onClick = onNav, shape = RoundedCornerShape(12.dp), modifier = Modifier.weight(1f)) { Text("Navigate") }
        // The two contact buttons show together only for a non-null phone, so an empty string
        // still shows them.
        if (phone != null) {
            OutlinedButton(onClick = { activity.callPhone(phone) }, shape = RoundedCornerShape(12.dp)) { Text("Call") }
            OutlinedButton(onClick = { activity.whatsApp(phone, waText) }, shape = RoundedCornerShape(12.dp)) { Text("WhatsApp") }
        }
    }
}
