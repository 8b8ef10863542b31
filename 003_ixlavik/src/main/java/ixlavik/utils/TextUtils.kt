package ixlavik.utils

import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextDecoration

fun AnnotatedString.trimNewlinesFromEnd(): AnnotatedString {
    // Gives -1 when the string is empty or all newlines, so the result is empty.
    val lastNonNewlineIndex = indexOfLast { it != '\n' }
    return subSequence(0, lastNonNewlineIndex + 1)
}

private val ITALIC_STYLE = SpanStyle(fontStyle = FontStyle.Italic)
private val BOLD_STYLE = SpanStyle(fontWeight = FontWeight.Bold)
private val UNDERLINE_STYLE = SpanStyle(textDecoration = TextDecoration.Underline)

// Matches any tag other than <i>, <b>, <u> and their closing forms
private val TAG_REGEX by lazy { Regex("""<(?!/?i\b|/?b\b|/?u\b)[^>]*>""", RegexOption.IGNORE_CASE) }

fun String.simpleStyleTagsToAnnotatedString(): AnnotatedString {
    val italicStack = ArrayList<Int>(1)
    val boldStack = ArrayList<Int>(1)
    val underlineStack = ArrayList<Int>(1)
    val spanStyles = ArrayList<AnnotatedString.Range<SpanStyle>>()
    // Other tags are removed first, so only i, b and u tags remain as pieces for the split below.
    val otherTagsStripped = replace(TAG_REGEX, "")

    val plainText = buildString {
        // Splitting before each opening and after each closing bracket leaves each tag as its own
        // piece, e.g. "a<b>c</b>" gives "a", "<b>", "c", "</b>"; other brackets stay in the text.
        // A closing tag with no opening one is dropped.
        otherTagsStripped.split(Regex("(?=<)|(?<=>)")).forEach {
            when (it) {
                "<B>", "<b>" -> boldStack += length
                "<I>", "<i>" -> italicStack += length
                "<U>", "<u>" -> underlineStack += length
                "</B>", "</b>" -> boldStack.removeLastOrNull()?.let { start -> spanStyles += AnnotatedString.Range(BOLD_STYLE, start, length) }
                "</I>", "</i>" -> italicStack.removeLastOrNull()?.let { start -> spanStyles += AnnotatedString.Range(ITALIC_STYLE, start, length) }
                "</U>", "</u>" -> underlineStack.removeLastOrNull()?.let { start -> spanStyles += AnnotatedString.Range(UNDERLINE_STYLE, start, length) }
                else -> append(it)
            }
        }
    }

    return AnnotatedString(plainText, spanStyles)
}

fun copyName(name: String, allNames: Sequence<String>): String {
    // Only treat " copy " as a copy suffix when a number follows it,
    // so that names may otherwise contain " copy ".
    val baseName =
        if (name.substringAfterLast(" copy ").toIntOrNull() != null)
            name.substringBeforeLast(" copy ")
        else
            name
    // Example: "Fit copy 2" has base "Fit"; with "Fit copy 3" present the result is "Fit copy 4".
    // Names without the suffix count as 0.
    val maxCopyNumber = allNames
        .map { it.substringAfter("$baseName copy ", "0").toIntOrNull() ?: 0 }.maxOrNull() ?: 0
    return "$baseName copy ${maxCopyNumber + 1}"
}

fun String.substringIntOrNull(): Int? {
    val firstDigitIndex = indexOfFirst { it.isDigit() }
    if (firstDigitIndex == -1) return null
    // Takes the first run of digits, e.g. "ab12c3" gives 12. A run too large for Int gives null.
    return substring(firstDigitIndex, ((firstDigitIndex + 1)..lastIndex).firstOrNull { !this[it].isDigit() } ?: length).toIntOrNull()
}
