' Saves one Word document as PDF through Word.
' Usage: cscript //nologo ConvertWordToPdf.vbs <source document> <target PDF file>
' Exits with 1 (after closing Word) if Word fails.
Option Explicit
Const wdFormatPDF = 17
Dim word, doc

On Error Resume Next
Set word = CreateObject("Word.Application")
word.Visible = False
word.DisplayAlerts = 0
Set doc = word.Documents.Open(WScript.Arguments(0), False, True)
doc.SaveAs WScript.Arguments(1), wdFormatPDF
doc.Close False
If Err.Number <> 0 Then WScript.StdErr.WriteLine "Error: " & Err.Description
word.Quit
If Err.Number <> 0 Then WScript.Quit 1
