@echo off
rem Pushes the exported feature folders of a test project.
rem %1 project folder, %2 and %3 folders to add, %4 commit message (quoted)
cd %1
git add %2 %3
git commit -m %4
git push origin HEAD
