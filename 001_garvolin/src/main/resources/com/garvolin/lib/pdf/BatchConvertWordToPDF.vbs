' Saves each Word document (.doc, .docx) of a folder as a PDF of the same base name in another
' folder, through Word. The target folder is made if missing.
' Usage: cscript //nologo BatchConvertWordToPDF.vbs <source folder> <target folder>
' Exits with 1 (after closing Word) at the first failure.
Option Explicit
Const wdFormatPDF = 17
Dim fso, word, doc, file, ext, dstFolder

On Error Resume Next
Set fso = CreateObject("Scripting.FileSystemObject")
dstFolder = WScript.Arguments(1)
If Not fso.FolderExists(dstFolder) Then fso.CreateFolder dstFolder
Set word = CreateObject("Word.Application")
word.Visible = False
word.DisplayAlerts = 0
For Each file In fso.GetFolder(WScript.Arguments(0)).Files
    ext = LCase(fso.GetExtensionName(file.Name))
    If Err.Number = 0 And (ext = "doc" Or ext = "docx") Then
        Set doc = word.Documents.Open(file.Path, False, True)
        doc.SaveAs fso.BuildPath(dstFolder, fso.GetBaseName(file.Name) & ".pdf"), wdFormatPDF
        doc.Close False
    End If
Next
If Err.Number <> 0 Then WScript.StdErr.WriteLine "Error: " & Err.Description
word.Quit
If Err.Number <> 0 Then WScript.Quit 1
