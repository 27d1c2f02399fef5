/*
 * Reads JSON text from a file or a BufferedReader and builds it into nested commonObject values.
 * fromJSONFile opens the file, passes the reader to fromJSONBufferedReader and closes both readers
 * afterwards, returning null when the file cannot be opened. The parser reads one character at a
 * time and records scalars, brackets and colons as ParsingStepClass entries in a numbered table.
 * On a comma inside an object, or on a closing bracket, it folds the entries after the innermost
 * open bracket into a member, an object or an array. When input ends, the entry left at position 0
 * is the result, and I/O errors are printed rather than thrown.
 */
package com.dalnolix.hr;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;

/**
 * Holds only static methods; each parse keeps all of its state in local variables, so calls share
 * nothing.
 */
public class JSONconverter {
    /**
     * Returns null when the file cannot be opened; otherwise returns whatever the parser returns
     * for the file's text.
     */
    public static commonObject fromJSONFile(String inputFilename){
        FileReader freader = null;
        BufferedReader breader = null;
        try{
            freader = new FileReader( inputFilename );
            breader = new BufferedReader( freader );
        } catch( FileNotFoundException e ){ e.printStackTrace(); return null; }
        // The finally block runs after the parser has returned or thrown, so both readers are
        // closed in either case.
        try{ return fromJSONBufferedReader( breader );
        } finally {
            try{ breader.close(); freader.close();
            } catch( IOException e ){ e.printStackTrace(); }
        }
    }

    /**
     * One entry in the parser's step table: a pending scalar, an open bracket, a colon, a folded
     * name/value pair, or a finished object or array.
     */
    private static class ParsingStepClass{
        public String type; // "element", "operator", "colon", "member", "object", "array"
        /**
         * Scalars and brackets keep their content under "value", and members also keep "name";
         * once a bracket closes, obj is replaced by the built object or array.
         */
        public commonObject obj;
        /**
         * Starts with an empty type and an empty commonObject so the parser can call the setters
         * right away.
         */
        public ParsingStepClass(){
            this.type = "";
            this.obj = new commonObject();
        }
    }

    /**
     * Parses JSON text into nested commonObject values with a character-driven state machine.
     * Scalars, opening brackets, colons and folded members are kept as numbered entries in steps,
     * and openSteps is a stack of the step numbers of brackets not yet closed. States: 0 between
     * tokens, 100 to 104 inside a string, 200 and 201 inside a number, 300 inside a literal.
     */
    public static commonObject fromJSONBufferedReader( BufferedReader breader ){
        // Keyed by step number; slots are cleared as they are folded, so the live steps always run
        // from 0 to stepNo-1 without gaps.
        commonObject steps = new commonObject(); // all steps
        // Stack of the step numbers of open brackets, indexed 0 to openSteps_index-1; the top
        // entry is copied into currentOpen.
        commonObject openSteps = new commonObject(); // all opened steps
        commonObject json = null;
        String str = "", hex = "";
        // currentOpen is the step number of the innermost open bracket, or -1 at top level; stepNo
        // is the next free slot; i and lines count characters and newlines for the progress line.
        int i = 0, ch = 0, state = 0, currentOpen = -1, lines = 0, stepNo = 0, openSteps_index = 0;
        // Set when a number or literal ends on a character that belongs to the next token, so the
        // loop handles that character again in state 0 instead of dropping it.
        boolean RPT = false; // process the current char again without reading a new one
        // An IOException from read is caught after the loop, and the steps gathered so far are
        // still turned into the result.
        try {
            while (true) {
                if (!RPT) {
                    ch = breader.read();
                    i++;
                    // Prints a progress line with the character count and newline count every
                    // 500000 characters.
                    if (i%500000 == 0) System.out.println(String.format("%d - %d",i,lines));
                    if (ch == '\n') lines++;
                    // End of input stops the loop before the state switch runs, so only tokens
                    // already closed are in the step table.
                    if (ch < 0) break;
                } else {
                    RPT = false;
                }
                // Each state handles one kind of token; state 0 decides which kind starts on the
                // current character.
                switch (state) {
                    case 200: // int part
                        if (ch >= '0' && ch <= '9') {
                            // String.format with %c turns the int character code from read into a
                            // one-character string.
                            str += String.format("%c", ch);
                        } else if (ch == '.' || ch == 'e' || ch == 'E') {
                            str += String.format("%c", ch);
                            state = 201;
                        } else {
                            // Any other non-digit ends an integer. One beyond the int range is
                            // kept as a double.
                            ParsingStepClass step = new ParsingStepClass();
                            step.type = "element";
                            // For example "42," gives str "42" and the integer 42, and the ',' is
                            // then handled again in state 0.
                            try { step.obj.setI("value",Integer.parseInt(str)); }
                            catch (NumberFormatException e) { step.obj.setF("value",Double.parseDouble(str)); }
                            steps.set( stepNo, step );
                            stepNo++; RPT = true; state = 0;
                        }
                        break;
                    case 201: // fraction and exponent part
                        // For example "1.5e-3" reaches here after '.', takes '5', 'e', '-' and
                        // '3', and is parsed as 0.0015 when the next character arrives.
                        if (ch >= '0' && ch <= '9' || ch == 'e' || ch == 'E' || ch == '+' || ch == '-') {
                            str += String.format("%c", ch);
                        } else {
                            // Only one '.' is taken. The next character that is neither a digit nor
                            // part of an exponent ends the number, which is parsed as a double.
                            ParsingStepClass step = new ParsingStepClass();
                            step.type = "element";
                            step.obj.setF("value",Double.parseDouble(str));
                            steps.set( stepNo, step );
                            stepNo++; RPT = true; state = 0;
                        }
                        break;
                    case 100: // string
                        switch (ch) {
                            case '\"':
                                // The closing quote is consumed here, so unlike numbers and
                                // literals no reprocessing is needed.
                                ParsingStepClass step = new ParsingStepClass();
                                step.type = "element";
                                step.obj.setS( "value", str );
                                steps.set( stepNo, step );
                                // Names and string values are stored the same way; only their
                                // position next to a colon tells them apart.
                                stepNo++; state = 0;
                                break;
                            case '\\':
                                state = 101;
                                break;
                            default:
                                str += String.format("%c", ch);
                                break;
                        }
                        break;
                    case 101: // escapes
                        switch (ch) {
                            case 'n':
                                str += "\n";
                                state = 100;
                                break;
                            case '\\':
                                str += '\\';
                                state = 100;
                                break;
                            case '\"':
                                str += '\"';
                                state = 100;
                                break;
                            case 'r':
                                str += "\r";
                                state = 100;
                                break;
                            case 't':
                                str += "\t";
                                state = 100;
                                break;
                            case 'x':
                                state = 102;
                                break;
                            case 'u':
                                hex = "";
                                state = 104;
                                break;
                            // Any other escaped character is kept as itself, so \/ gives /.
                            default:
                                str += String.format("%c", ch);
                                state = 100;
                                break;
                        }
                        break;
                    // \x escape: the two following chars are skipped and replaced by "_"
                    case 102:
                        state = 103;
                        break;
                    case 103:
                        str += "_";
                        state = 100;
                        break;
                    // u escape: the four hex digits that follow give one character
                    case 104:
                        hex += String.format("%c", ch);
                        if (hex.length() == 4) {
                            str += (char) Integer.parseInt(hex, 16);
                            state = 100;
                        }
                        break;
                    case 300: // true, false or null; null is kept as commonObject keeps a null string
                        // Only lowercase letters continue a literal; the first other character
                        // ends it and is reprocessed.
                        if (ch >= 'a' && ch <= 'z') {
                            str += String.format("%c", ch);
                        } else {
                            ParsingStepClass step = new ParsingStepClass();
                            step.type = "element";
                            if (str.equals("null")) step.obj.setS("value", null);
                            else step.obj.setB("value", str.equals("true"));
                            steps.set( stepNo, step );
                            stepNo++; RPT = true; state = 0;
                        }
                        break;
                    default:
                        switch (ch) {
                            case ' ':
                                break;
                            case '\"':
                                // The opening quote itself is not kept; state 100 takes every
                                // character up to the closing quote, including brackets and
                                // commas.
                                str = "";
                                state = 100;
                                break;
                            case '{':
                            case '[':
                            {
                                ParsingStepClass step = new ParsingStepClass();
                                step.type = "operator";
                                str = String.format("%c", ch);
                                // Pushes this bracket's step number so it can be restored as
                                // currentOpen when an inner bracket closes.
                                openSteps.setI(openSteps_index, stepNo);
                                openSteps_index++;
                                // The bracket character is kept as "value" so a later comma can
                                // tell an object from an array.
                                step.obj.setS( "value", str );
                                steps.set( stepNo, step );
                                currentOpen = stepNo; state = 0;
                                stepNo++;
                                break;
                            }
                            case '}':
                                // object closed
                            {
                                // json is only assigned after the loop, so a '}' with no open
                                // bracket returns null.
                                if ( currentOpen == -1 ) {
                                    return json;
                                }
                                ParsingStepClass step = (ParsingStepClass) steps.get(currentOpen);
                                str = step.obj.s("value");
                                // A pending name, colon and value sit at stepNo-3, stepNo-2 and
                                // stepNo-1; for {"a":1}, '{' is at 0, "a" at 1, ':' at 2, 1 at 3
                                // and stepNo is 4, so 4-3 = 1 ≥ 0 and they are folded, while for
                                // {} stepNo is 1 and nothing is folded.
                                if (stepNo - 3 >= currentOpen) {
                                    ParsingStepClass next = new ParsingStepClass();
                                    next.type = "member";
                                    // The name is the string element read just before the colon.
                                    next.obj.setS("name", ((ParsingStepClass) steps.get(stepNo - 3)).obj.s("value"));

                                    ParsingStepClass val = ((ParsingStepClass) steps.get(stepNo - 1));
                                    // Scalars are copied by the type commonObject reports for
                                    // them; a step of any other type, such as a closed object or
                                    // array, is stored whole under "value".
                                    switch (val.type) {
                                        case "element":
                                            switch (val.obj.type("value")) {
                                                case "string":
                                                    next.obj.setS("value", val.obj.s("value"));
                                                    break;
                                                case "integer":
                                                    next.obj.setI("value", val.obj.i("value"));
                                                    break;
                                                case "double":
                                                    next.obj.setF("value", val.obj.f("value"));
                                                    break;
                                                default:
                                                    next.obj.set("value", val.obj.type("value"), val.obj.get("value"));
                                            }
                                            break;
                                        default:
                                            next.obj.set("value", val.obj);
                                            break;
                                    }
                                    // Clears the colon and value slots and puts the member in the
                                    // name slot: with stepNo 4, slots 3 and 2 go, stepNo becomes
                                    // 2, and slot 1 holds the member.
                                    steps.unset( stepNo - 1 );
                                    steps.unset( stepNo - 2 );
                                    stepNo -= 2;
                                    steps.set( stepNo - 1, next);
                                }
                                // The opening bracket's slot is reused for the finished object, so
                                // it sits exactly where the enclosing member or array expects its
                                // value.
                                step.type = "object";
                                step.obj = new commonObject();
                                // Each remaining slot after the bracket is read as a member, and
                                // its name becomes the key in the new object.
                                for (int j = currentOpen + 1; j < stepNo; j++) {
                                    ParsingStepClass _step = (ParsingStepClass) steps.get(j);
                                    str = _step.obj.s("name");
                                    switch (_step.obj.type("value")) {
                                        case "string":
                                            step.obj.setS( str, _step.obj.s("value") );
                                            break;
                                        case "integer":
                                            step.obj.setI( str, _step.obj.i("value") );
                                            break;
                                        case "double":
                                            step.obj.setF( str, _step.obj.f("value") );
                                            break;
                                        default:
                                            step.obj.set( str, _step.obj.type("value"), _step.obj.get("value") );
                                            break;
                                    }
                                    steps.unset(j);
                                }
                                // Drops the table back to one past the bracket, leaving the
                                // finished object as the newest step.
                                stepNo = currentOpen + 1;
                                // Pops this bracket; the enclosing bracket, if any, becomes
                                // currentOpen, and -1 means the top-level value has closed.
                                openSteps_index--;
                                openSteps.unset(openSteps_index);
                                if (openSteps_index > 0) {
                                    currentOpen = openSteps.i(openSteps_index - 1);
                                    str = ((ParsingStepClass) steps.get(currentOpen)).obj.s("value");
                                } else {
                                    currentOpen = -1;
                                }
                                break;
                            }
                            case ']':
                                // array closed
                            {
                                // As with '}', a ']' with no open bracket returns null.
                                if ( currentOpen == -1 ) {
                                    return json;
                                }
                                ParsingStepClass step = (ParsingStepClass) steps.get(currentOpen);
                                str = step.obj.s("value");
                                // Elements take their index from their slot: for [1,"a"] with '['
                                // at 0, slots 1 and 2 become indices 0 and 1.
                                step.type = "array";
                                step.obj = new commonObject();
                                for (int j = currentOpen + 1; j < stepNo; j++) {
                                    ParsingStepClass _step = (ParsingStepClass) steps.get(j);
                                    switch (_step.type) {
                                        case "element":
                                            switch (_step.obj.type( "value" )) {
                                                case "string":
                                                    step.obj.setS(j - currentOpen - 1, _step.obj.s("value"));
                                                    break;
                                                case "integer":
                                                    step.obj.setI(j - currentOpen - 1, _step.obj.i("value"));
                                                    break;
                                                case "double":
                                                    step.obj.setF(j - currentOpen - 1, _step.obj.f("value"));
                                                    break;
                                                default:
                                                    step.obj.set(j - currentOpen - 1, _step.obj.type("value"), _step.obj.get("value"));
                                                    break;
                                            }
                                            break;
                                        default:
                                            // A nested object or array is stored as its built
                                            // commonObject.
                                            step.obj.set(j - currentOpen - 1, _step.obj);
                                            break;
                                    }
                                    steps.unset(j);
                                }
                                // As for objects, the finished array is left as the newest step
                                // and the enclosing bracket is restored.
                                stepNo = currentOpen + 1;
                                openSteps_index--;
                                openSteps.unset(openSteps_index);
                                if (openSteps_index > 0) {
                                    currentOpen = openSteps.i(openSteps_index - 1);
                                    str = ((ParsingStepClass) steps.get(currentOpen)).obj.s("value");
                                } else {
                                    currentOpen = -1;
                                }
                                break;
                            }
                            case ':' :
                            {
                                // colon
                                ParsingStepClass step = new ParsingStepClass();
                                // Colons are kept as steps only so that name, colon and value end
                                // up three slots apart for folding.
                                step.type = "colon";
                                step.obj.setS( "value", String.format("%c", ch) );
                                steps.set( stepNo, step );
                                stepNo++;
                                break;
                            }
                            case ',':
                                // comma
                                if ( currentOpen == -1 ) {
                                    // A comma outside any bracket ends the parse with null.
                                    return json; // ERROR
                                }

                                str = ((ParsingStepClass) steps.get(currentOpen)).obj.s("value");
                                switch (str) {
                                    // Commas in an array add no step, so the array's elements stay
                                    // in consecutive slots.
                                    case "[":
                                        break;
                                    case "{":
                                        // Folds the pair before the comma into one member slot,
                                        // the same way as at '}'.
                                        if (stepNo - 3 >= currentOpen) {
                                            ParsingStepClass next = new ParsingStepClass();
                                            next.type = "member";
                                            next.obj.setS( "name", ((ParsingStepClass) steps.get(stepNo - 3)).obj.s("value") );

                                            ParsingStepClass val = ((ParsingStepClass) steps.get(stepNo - 1));

                                            switch (val.type) {
                                                case "element":
                                                    switch (val.obj.type("value")) {
                                                        case "string":
                                                            next.obj.setS("value", val.obj.s("value"));
                                                            break;
                                                        case "integer":
                                                            next.obj.setI("value", val.obj.i("value"));
                                                            break;
                                                        case "double":
                                                            next.obj.setF("value", val.obj.f("value"));
                                                            break;
                                                        default:
                                                            next.obj.set("value", val.obj.type("value"), val.obj.get("value"));
                                                    }
                                                    break;
                                                default:
                                                    next.obj.set("value", val.obj);
                                                    break;
                                            }
                                            steps.unset(stepNo - 1);
                                            steps.unset(stepNo - 2);
                                            stepNo -= 2;
                                            steps.set(stepNo - 1, next);
                                        }
                                    // The "{" case falls through to this break after folding.
                                    default:
                                        break;
                                }
                                break;
                            default:
                                // A number starts on a digit or '-', a literal on a letter. Any other
                                // character not handled above is skipped in state 0.
                                if (ch >= '0' && ch <= '9' || ch == '-') {
                                    // A leading '-' is kept in str so parseInt or parseDouble
                                    // reads the sign.
                                    str = String.format("%c", ch);
                                    state = 200;
                                } else if (ch >= 'a' && ch <= 'z') {
                                    str = String.format("%c", ch);
                                    state = 300;
                                }
                                break;
                        }
                        break;
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        // After the top-level bracket closes, stepNo is 1 and slot 0 holds the finished object or
        // array; a top-level scalar is left in slot 0 as an element.
        ParsingStepClass r =(ParsingStepClass)steps.get( 0 );
        // Slot 0 is empty when no token was completed, for example on empty input.
        if (r == null) return json; // no value in the input
        // For an element the stored scalar under "value" is returned; for an object or array its
        // built commonObject is returned.
        if (r.type.equals( "element" ))
            json = (commonObject) r.obj.get("value");
        else
            json = r.obj;
        return json;
    }
}
